package com.webperfcenter.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

/**
 * Percent-encoding (RFC 3986) of values for the parts of a URL or a form. Bytes outside a part's
 * allowed characters become "%XX"; the form encoder writes a space as "+". Text is encoded as
 * UTF-8.
 */
public enum URLEncoder implements InvertableTransform, IVariableDecoder
{
    /** application/x-www-form-urlencoded names and values. */
    FORM_URL_ENCODER("-._*", true),
    /** One segment of a URL path. */
    PATH_SEGMENT_ENCODER("-._~!$&'()*+,;=:@", false),
    /** A name or value in a URL query. */
    URI_QUERY_PARAMETER_COMPONENT("-._~!$'()*,;:@/?", false);

    URLEncoder(String allowed_punctuation, boolean plus_for_space)
    {
        _allowed_punctuation = allowed_punctuation;
        _plus_for_space = plus_for_space;
    }

    /**
     * @return the encoders offered wherever a value can be URL-encoded.
     */
    public static Collection<URLEncoder> getGlobalEncoders()
    {
        return GLOBAL_ENCODERS;
    }

    /**
     * @return true when any of the bytes must be encoded in this part of a URL.
     */
    public boolean encodingRequiredForContent(byte[] content)
    {
        for (byte b : content)
            if (!isAllowed(b))
                return true;
        return false;
    }

    public String encode(byte[] content)
    {
        StringBuilder out = new StringBuilder(content.length + 16);
        for (byte b : content)
        {
            if (isAllowed(b))
                out.append((char) b);
            else if (b == ' ' && _plus_for_space)
                out.append('+');
            else
                out.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return out.toString();
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("URLEncoder." + name());
    }

    @Override
    public ByteBuffer transform(ByteBuffer value)
    {
        ByteBuffer in = value.duplicate();
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        return ByteBuffer.wrap(encode(bytes).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public Transform invert()
    {
        if (_plus_for_space)
            return URLDecoder.INSTANCE;
        // only the form encoder writes a space as '+': a '+' from the others is a plus sign
        return new Transform()
        {
            public String getName()
            {
                return URLDecoder.INSTANCE.getName();
            }

            public ByteBuffer transform(ByteBuffer value) throws TransformationException
            {
                String text = StandardCharsets.ISO_8859_1.decode(value.duplicate()).toString().replace("+", "%2B");
                return URLDecoder.INSTANCE.transform(ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1)));
            }
        };
    }

    @Override
    public String toDecodedForm(CharBuffer value)
    {
        return encode(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean isAllowed(byte b)
    {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || (b > 0 && _allowed_punctuation.indexOf(b) >= 0);
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final List<URLEncoder> GLOBAL_ENCODERS = Arrays.asList(values());
    private final String _allowed_punctuation;
    private final boolean _plus_for_space;
}
