/*
 * Applies each stage to the previous stage's output; with no stages the value comes back
 * unchanged.
 */
package com.dalvinia.net.encoding;

import java.nio.CharBuffer;

/**
 * Runs decoders one after the other, each on the result of the one before.
 */
public class MultiStageBufferedVariableDecoder implements IVariableDecoder
{
	public MultiStageBufferedVariableDecoder(IVariableDecoder[] stages)
	{
		// The array is cloned here and in getDecoders, so callers cannot change the stages
		// afterwards.
		_stages = stages.clone();
	}

	public IVariableDecoder[] getDecoders()
	{
		return _stages.clone();
	}

	public String toDecodedForm(CharBuffer value)
	{
		String result = value.toString();
		for (IVariableDecoder d : _stages)
		{
			result = d.toDecodedForm(CharBuffer.wrap(result));
		}
		return result;
	}

	private final IVariableDecoder[] _stages;
	private static final long serialVersionUID = 1L;
}
