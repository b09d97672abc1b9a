/*
 * Wraps one message as a side of the text compare viewer. The viewer reads its name, text type,
 * charset and content stream, and the differencer can ask hasEqualContent. The content is captured
 * afresh from the message on every call rather than cached. Both the stream and the equality test
 * therefore see the same decoded body.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * The (decoded) body of a message as one side of a comparison, named after the request URL.
 */
public class MessageContentElement implements ITypedElement, IEncodedStreamContentAccessor, IMessageElement
{
    public MessageContentElement(HttpUrl url, BaseMessage message)
    {
        // The name is fixed at construction from the URL and the message.
        _name = HttpMessageStorage.suggestName(url, true, message);
        _message = message;
    }

    public String getName()
    {
        return _name;
    }

    public Image getImage()
    {
        return null;
    }

    public String getType()
    {
        return TEXT_TYPE;
    }

    public HttpMessage getMessage()
    {
        return _message;
    }

    public String getCharset() throws CoreException
    {
        // The charset is taken from the message and reported by name; the viewer uses it to turn
        // the streamed bytes into text.
        return ContentDecoder.getCharset(_message).name();
    }

    /** The decoded content, or null when the message has none. */
    public ByteArrayBuffer getFullContent()
    {
        return HttpMessageFilters.CONTENT.capture(_message);
    }

    public InputStream getContents() throws CoreException
    {
        ByteArrayBuffer content = getFullContent();
        if (content == null)
        {
            // A message without content shows as empty text rather than failing.
            return new ByteArrayInputStream(new byte[0]);
        }
        // Only the data part is streamed, from byte 0 up to getDataLength().
        return ByteArrayBufferBlock.getInputStream(content, 0, content.getDataLength());
    }

    public boolean hasEqualContent(IMessageElement other)
    {
        // Elements of any other IMessageElement type never count as equal.
        if (!(other instanceof MessageContentElement))
        {
            return false;
        }
        ByteArrayBuffer a = getFullContent();
        ByteArrayBuffer b = ((MessageContentElement)other).getFullContent();
        if (a == null || b == null)
        {
            // Two messages without content are equal. One with content and one without are not,
            // even when the present content is empty.
            return a == b;
        }
        // Only the bytes up to each buffer's data length are compared, so room beyond the data in
        // the arrays does not count.
        return ByteArrayUtils.equals(a.peekByteArray(), 0, a.getDataLength(), b.peekByteArray(), 0, b.getDataLength());
    }

    private final String _name;
    private final BaseMessage _message;
}
