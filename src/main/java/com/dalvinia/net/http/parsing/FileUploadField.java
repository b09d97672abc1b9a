/*
 * A multipart field that also carries the uploaded file's name; its bytes are raw part content, so
 * it never needs URL decoding.
 */
package com.dalvinia.net.http.parsing;

/**
 * A part of a multipart/form-data body that uploads a file.
 */
public class FileUploadField extends Field
{
	public FileUploadField(String name, String filename, int start, int length, int value_start, int value_length)
	{
		super(name, start, length, value_start, value_length);
		_filename = filename;
	}

	public String getFileName()
	{
		return _filename;
	}

	@Override
	public boolean requiresUrlEncoding()
	{
		return false;
	}

	private final String _filename;
	private static final long serialVersionUID = 1L;
}
