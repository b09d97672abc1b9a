/*
 * Base for decoders that apply their own step and then pass the output to a sub-decoder.
 */
package com.dalvinia.net.encoding;

import java.nio.CharBuffer;

/**
 * Decodes a value with {@link #decode} and then with the sub-decoder.
 */
abstract class ChainedDecoder implements IChainedDecoder
{
	ChainedDecoder(IMultiPassVariableDecoder sub)
	{
		// Null becomes the no-op decoder, so toDecodedForm never needs a null check.
		_sub = sub == null ? NULL_DECODER : sub;
	}

	public IVariableDecoder getSubDecoder()
	{
		return _sub;
	}

	public String toDecodedForm(CharBuffer value)
	{
		return _sub.toDecodedForm(CharBuffer.wrap(decode(value.toString())));
	}

	abstract String decode(String value);

	private final IMultiPassVariableDecoder _sub;
	private static final long serialVersionUID = 1L;
}
