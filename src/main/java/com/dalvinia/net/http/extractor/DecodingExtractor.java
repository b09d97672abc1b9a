/*
 * Adds a decoder to an editable extractor, for subclasses to apply to raw matches before they
 * store them.
 */
package com.dalvinia.net.http.extractor;

import java.nio.CharBuffer;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * An extractor that turns each value found from its form in the page (HTML entities, URL
 * encoding...) into the form stored, through its decoder.
 */
public abstract class DecodingExtractor extends EditableHttpExtractor
{
	protected DecodingExtractor(HttpMessageFilter filter, IVariableDecoder decoder)
	{
		super(filter);
		// Substituting NULL_DECODER means subclasses never need a null check.
		_decoder = decoder == null ? IVariableDecoder.NULL_DECODER : decoder;
	}

	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	protected static String decode(IVariableDecoder decoder, CharSequence value)
	{
		// Wraps the text in a CharBuffer because the decoder takes one.
		return decoder.toDecodedForm(CharBuffer.wrap(value));
	}

	private final IVariableDecoder _decoder;

	private static final long serialVersionUID = 1L;
}
