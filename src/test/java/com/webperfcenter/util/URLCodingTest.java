/*
 * Tests URL encoding and decoding. It checks round trips through the form encoder and the
 * path-segment encoder, rejection of malformed percent escapes, which characters each encoder says
 * need encoding, and that a literal plus in a path segment survives.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

class URLCodingTest
{
    @Test
    void encodedValuesDecodeToTheOriginal() throws TransformationException
    {
        String value = "a b&c=d/é~";
        String form = URLEncoder.FORM_URL_ENCODER.toDecodedForm(CharBuffer.wrap(value));
        // Form encoding turns the space into "+", escapes "&", "=", "/" and "~", and writes "é" as
        // its two UTF-8 bytes.
        assertEquals("a+b%26c%3Dd%2F%C3%A9%7E", form);
        assertEquals(value, URLDecoder.decodeSequence(form).toString());

        ByteBuffer path = URLEncoder.PATH_SEGMENT_ENCODER.transform(ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
        // The path-segment encoder writes the space as %20 and keeps "&", "=" and "~", but escapes
        // "/"; duplicate() leaves path's position untouched for the inversion below.
        assertEquals("a%20b&c=d%2F%C3%A9~", StandardCharsets.US_ASCII.decode(path.duplicate()).toString());
        ByteBuffer back = URLEncoder.PATH_SEGMENT_ENCODER.invert().transform(path);
        assertEquals(value, StandardCharsets.UTF_8.decode(back).toString());
    }

    @Test
    void malformedEscapesAreRejected()
    {
        // A "%" with fewer than two digits after it, or with non-hex digits, is refused; the
        // string decoder throws IllegalArgumentException, while the byte transform throws
        // TransformationException.
        assertThrows(IllegalArgumentException.class, () -> URLDecoder.decodeSequence("100%"));
        assertThrows(IllegalArgumentException.class, () -> URLDecoder.decodeSequence("%zz"));
        assertThrows(TransformationException.class, () -> URLDecoder.INSTANCE.transform(ByteBuffer.wrap("%4".getBytes())));
    }

    @Test
    void encodingIsRequiredOnlyForCharactersAPartDoesNotAllow()
    {
        // "=" and ";" may stay as they are in a path segment, but "=" needs encoding in a query
        // parameter, and "/" needs encoding in a segment.
        assertFalse(URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent("a=b;c".getBytes()));
        assertTrue(URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent("a=b".getBytes()));
        assertTrue(URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent("a/b".getBytes()));
    }

    @Test
    void aPlusLeftByThePathSegmentEncoderDecodesToAPlus() throws TransformationException
    {
        // The path encoder keeps "+" as it is, and its inverse decodes only %20 to a space, so the
        // plus survives the round trip.
        ByteBuffer path = URLEncoder.PATH_SEGMENT_ENCODER.transform(ByteBuffer.wrap("a+b c".getBytes(StandardCharsets.UTF_8)));
        assertEquals("a+b%20c", StandardCharsets.US_ASCII.decode(path.duplicate()).toString());
        assertEquals("a+b c", StandardCharsets.UTF_8.decode(URLEncoder.PATH_SEGMENT_ENCODER.invert().transform(path)).toString());
    }
}
