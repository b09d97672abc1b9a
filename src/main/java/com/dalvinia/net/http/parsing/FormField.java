/*
 * A urlencoded form field: it fixes requiresUrlEncoding to true, so its raw bytes must be
 * URL-decoded before use.
 */
package com.dalvinia.net.http.parsing;

/**
 * A field of an application/x-www-form-urlencoded body: "name=value" or a bare "name".
 */
public class FormField extends Field
{
	public FormField(String name, int start, int length, int value_start, int value_length)
	{
		super(name, start, length, value_start, value_length);
	}

	@Override
	public boolean requiresUrlEncoding()
	{
		return true;
	}

	private static final long serialVersionUID = 1L;
}
