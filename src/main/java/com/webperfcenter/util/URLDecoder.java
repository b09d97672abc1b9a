/*
 * Decodes percent-encoded text in two forms. decodeSequence works on characters and decodes the
 * collected escape bytes as UTF-8. transform works on raw bytes and leaves them undecoded. Its
 * inverse is the form encoder, which matches its reading of "+" as a space.
 */
package com.webperfcenter.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

/**
 * Decodes percent-encoded (URL or form) text: "%XX" gives that byte and "+" a space; the bytes are
 * read as UTF-8.
 */
public enum URLDecoder implements InvertableTransform, IVariableDecoder
{
    INSTANCE;

    /**
     * @return the decoded text.
     * @throws IllegalArgumentException for a "%" not followed by two hex digits.
     */
    public static CharSequence decodeSequence(CharSequence text)
    {
        int i = 0;
        // A fast scan: text with no "%" or "+" is returned as the same object, with nothing
        // copied.
        while (i < text.length() && text.charAt(i) != '%' && text.charAt(i) != '+')
            i++;
        if (i == text.length())
            return text;
        StringBuilder out = new StringBuilder(text.length());
        out.append(text, 0, i);
        // Escaped bytes are gathered until a literal character or the end, so a character spread
        // over several escapes, such as "%C3%A9" for "é", decodes as one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '%')
            {
                // Two characters must follow the "%"; for example, "a%4" fails here.
                if (i + 2 >= text.length())
                    throw new IllegalArgumentException("Incomplete escape at " + i + " in: " + text);
                int high = Character.digit(text.charAt(i + 1), 16), low = Character.digit(text.charAt(i + 2), 16);
                if (high < 0 || low < 0)
                    throw new IllegalArgumentException("Invalid escape at " + i + " in: " + text);
                // Combines the two hex digits into one byte; "%41" gives 0x41.
                bytes.write(high << 4 | low);
                i += 3;
                continue;
            }
            // Pending bytes are decoded before the literal character is added, which keeps the
            // output in order.
            if (bytes.size() > 0)
            {
                out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(c == '+' ? ' ' : c);
            i++;
        }
        if (bytes.size() > 0)
            out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // Returns the builder itself rather than a String.
        return out;
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("URLDecoder.name");
    }

    @Override
    public ByteBuffer transform(ByteBuffer value) throws TransformationException
    {
        // A duplicate reads the bytes without moving the caller's buffer position.
        ByteBuffer in = value.duplicate();
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.remaining());
        while (in.hasRemaining())
        {
            byte b = in.get();
            if (b == '%')
            {
                // A missing digit gives -1, so an escape cut short at the end fails the same way a
                // non-hex digit does.
                int high = in.hasRemaining() ? Character.digit(in.get(), 16) : -1;
                int low = in.hasRemaining() ? Character.digit(in.get(), 16) : -1;
                if (high < 0 || low < 0)
                    throw new TransformationException("Invalid URL escape in value");
                out.write(high << 4 | low);
            }
            else
                out.write(b == '+' ? ' ' : b);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public Transform invert()
    {
        return URLEncoder.FORM_URL_ENCODER;
    }

    @Override
    public String toDecodedForm(CharBuffer value)
    {
        return decodeSequence(value).toString();
    }
}
