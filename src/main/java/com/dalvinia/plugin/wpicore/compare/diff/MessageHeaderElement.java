/*
 * Presents a message's start line followed by its header block as one text stream for the compare
 * framework. Both parts are captured at construction and read straight from their backing byte
 * arrays. getContents joins them in order, and hasEqualContent compares the same two byte ranges
 * against another header element.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.StartLine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class MessageHeaderElement implements ITypedElement, IStreamContentAccessor, IMessageElement
{

    private final String _name;
    private final StartLine _starter;
    private final HeaderSet _headers;

    public MessageHeaderElement( String name, HttpMessage message )
    {
        _name = name;
        // Only the start line and headers are kept, not the message itself.
        _starter = message.getStartLine();
        _headers = message.getHeaders();
    }
    
    public Image getImage()
    {
        // Header elements show no icon.
        return null;
    }

    public String getName()
    {
        return _name;
    }

    public String getType()
    {
        return TEXT_TYPE;
    }

    public boolean hasEqualContent( IMessageElement ele )
    {
        // An element of any other kind never has equal content.
        if( !(ele instanceof MessageHeaderElement) )
            return false;
        MessageHeaderElement that = (MessageHeaderElement) ele;
        // The start-line range includes its line terminators, so a difference in terminators alone
        // makes the contents unequal.
        return ByteArrayUtils.equals( 
                this._starter.peekBytes(), 0, this._starter.getLengthWithLineTerminators(),
                that._starter.peekBytes(), 0, that._starter.getLengthWithLineTerminators() )
            && ByteArrayUtils.equals(
                this._headers.peekBytes(), 0, this._headers.getLength(),
                that._headers.peekBytes(), 0, that._headers.getLength() );
    }

    public InputStream getContents() throws CoreException
    {
        // Yields all of the start line and then the headers, the same bytes that hasEqualContent
        // compares.
        return new SequenceInputStream(
                new ByteArrayInputStream( _starter.peekBytes(), 0, _starter.getLengthWithLineTerminators() ),
                new ByteArrayInputStream( _headers.peekBytes(), 0, _headers.getLength() ) );
    }
    
}
