/*
 * A named multipart part that is not a file; its content is raw bytes, so requiresUrlEncoding is
 * always false.
 */
package com.dalvinia.net.http.parsing;

/**
 * A part of a multipart/form-data body; its value is the part's content.
 */
public class PartField extends Field
{
	public PartField(String name, int start, int length, int value_start, int value_length)
	{
		super(name, start, length, value_start, value_length);
	}

	@Override
	public boolean requiresUrlEncoding()
	{
		return false;
	}

	private static final long serialVersionUID = 1L;
}
