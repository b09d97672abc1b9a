/*
 * Stateless singleton transform that replaces a value with its byte count in ASCII decimal.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.webperfcenter.util.TextFactory;

/**
 * The number of bytes of a value, in decimal (e.g. for a Content-Length).
 */
public class ByteLengthTransform implements Transform
{
    public static final ByteLengthTransform INSTANCE = new ByteLengthTransform();

    private ByteLengthTransform()
    {
    }

    public String getName()
    {
        return TextFactory.getText("ByteLengthTransform.name");
    }

    public ByteBuffer transform(ByteBuffer value)
    {
        // Uses remaining() only, so the input is never read; e.g. the 5 bytes "hello" give "5".
        return ByteBuffer.wrap(Integer.toString(value.remaining()).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Deserialization returns the shared instance, which keeps it the only one.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }

    private static final long serialVersionUID = 1L;
}
