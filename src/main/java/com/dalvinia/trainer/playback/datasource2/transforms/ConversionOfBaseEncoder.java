/*
 * Pairs each JDK Base64 variant with its encoder and decoder. getEncodingTransform hands out an
 * encoding Coding, and invert on a Coding gives the decoding one, and back again. A Coding refers
 * to its variant through the enum constant, which serializes by name. After deserialization it
 * therefore uses that constant's encoder and decoder, and the transient fields never need to be in
 * the stream.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;
import java.util.Base64;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.webperfcenter.util.TextFactory;

/**
 * Base-N encodings (Base64, Base64 for URLs), each with its encoding and decoding transform.
 */
public enum ConversionOfBaseEncoder
{
    /**
     * BASE64URL uses '-' and '_' in place of '+' and '/'.
     */
    BASE64(Base64.getEncoder(), Base64.getDecoder()), BASE64URL(Base64.getUrlEncoder(), Base64.getUrlDecoder());

    ConversionOfBaseEncoder(Base64.Encoder encoder, Base64.Decoder decoder)
    {
        _encoder = encoder;
        _decoder = decoder;
    }

    public Transform getEncodingTransform()
    {
        // A new object on each call; equals lets separate instances of the same variant and
        // direction compare equal.
        return new Coding(this, true);
    }

    static final class Coding implements InvertableTransform
    {
        Coding(ConversionOfBaseEncoder base, boolean encode)
        {
            _base = base;
            _encode = encode;
        }

        public String getName()
        {
            return TextFactory.getText("ConversionOfBaseEncoder." + _base.name() + (_encode ? ".encode" : ".decode"));
        }

        public ByteBuffer transform(ByteBuffer value) throws TransformationException
        {
            // E.g. "hi" encodes to "aGk="; encode returns a new buffer, and the duplicate keeps
            // the input's position unchanged.
            if (_encode)
                return _base._encoder.encode(value.duplicate());
            try
            {
                return _base._decoder.decode(value.duplicate());
            }
            catch (IllegalArgumentException e)
            {
                // Invalid Base64 input becomes a TransformationException carrying the decoder's
                // message.
                throw new TransformationException(e.getMessage());
            }
        }

        public Transform invert()
        {
            return new Coding(_base, !_encode);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Coding && ((Coding)o)._base == _base && ((Coding)o)._encode == _encode;
        }

        @Override
        public int hashCode()
        {
            // The direction adds 1, so a variant's encoder and decoder hash apart.
            return _base.hashCode() + (_encode ? 1 : 0);
        }

        @Override
        public String toString()
        {
            return getName();
        }

        private final ConversionOfBaseEncoder _base;
        private final boolean _encode;
        private static final long serialVersionUID = 1L;
    }

    private final transient Base64.Encoder _encoder;
    private final transient Base64.Decoder _decoder;
}
