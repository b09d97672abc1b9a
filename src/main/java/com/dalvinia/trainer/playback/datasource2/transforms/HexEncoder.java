/*
 * LOWER_CASE and UPPER_CASE encode each byte as two hex digits from their tables. DECODE has no
 * table and turns digit pairs back into bytes. invert switches between encoding and DECODE.
 * adaptToOutput picks the encoder whose letter case matches a given output.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.webperfcenter.util.TextFactory;

/**
 * Bytes as hexadecimal digits, and back.
 */
public enum HexEncoder implements InvertableTransform, AdaptableTransform
{
    LOWER_CASE("0123456789abcdef"), UPPER_CASE("0123456789ABCDEF"), DECODE(null);

    HexEncoder(String digits)
    {
        _digits = digits;
    }

    public String getName()
    {
        return TextFactory.getText("HexEncoder." + name());
    }

    public ByteBuffer transform(ByteBuffer value) throws TransformationException
    {
        ByteBuffer in = value.duplicate();
        if (_digits == null)
        {
            // Every byte takes two digits, so an odd count cannot be decoded.
            if (in.remaining() % 2 != 0)
                throw new TransformationException("odd number of hex digits");
            ByteBuffer out = ByteBuffer.allocate(in.remaining() / 2);
            while (in.hasRemaining())
                out.put((byte)(digit(in.get()) << 4 | digit(in.get())));
            out.flip();
            return out;
        }
        ByteBuffer out = ByteBuffer.allocate(in.remaining() * 2);
        while (in.hasRemaining())
        {
            // Masking turns bytes of 0x80 and above into positive table indexes; e.g. -1 becomes
            // 255 and encodes as "ff".
            int b = in.get() & 0xff;
            out.put((byte)_digits.charAt(b >> 4)).put((byte)_digits.charAt(b & 0xf));
        }
        out.flip();
        return out;
    }

    public Transform invert()
    {
        // Either encoder inverts to DECODE, while DECODE always inverts to LOWER_CASE.
        return this == DECODE ? LOWER_CASE : DECODE;
    }

    public Transform adaptToOutput(ByteBuffer output)
    {
        if (this == DECODE)
            return this;
        ByteBuffer in = output.duplicate();
        // The first letter digit decides the case; output of digits only, e.g. "1234", keeps this
        // transform.
        while (in.hasRemaining())
        {
            byte b = in.get();
            if (b >= 'a' && b <= 'f')
                return LOWER_CASE;
            if (b >= 'A' && b <= 'F')
                return UPPER_CASE;
        }
        return this;
    }

    private static int digit(byte b) throws TransformationException
    {
        // Character.digit accepts both cases and returns -1 for anything that is not a hex digit,
        // which becomes the exception.
        int d = Character.digit((char)b, 16);
        if (d < 0)
            throw new TransformationException("not a hex digit: " + (char)b);
        return d;
    }

    private final String _digits;
}
