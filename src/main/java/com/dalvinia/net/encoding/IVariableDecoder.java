/*
 * Shared contract for decoders, with a built-in identity decoder.
 */
package com.dalvinia.net.encoding;

import java.io.Serializable;
import java.nio.CharBuffer;

/**
 * Turns an extracted value from the form it has in a page into the form it is stored in.
 */
public interface IVariableDecoder extends Serializable
{
	/** Leaves values as they are. */
	IMultiPassVariableDecoder NULL_DECODER = new NullDecoder();

	String toDecodedForm(CharBuffer value);

	/** The decoder that changes nothing. */
	final class NullDecoder implements IMultiPassVariableDecoder
	{
		public String toDecodedForm(CharBuffer value)
		{
			// Returns the buffer's remaining characters unchanged.
			return value.toString();
		}

		/**
		 * Deserialisation yields the shared constant, so identity comparison with NULL_DECODER
		 * still holds.
		 */
		private Object readResolve()
		{
			return NULL_DECODER;
		}

		private static final long serialVersionUID = 1L;
	}
}
