/*
 * Base for the fields a body parser finds. Each holds an optional name, the offsets of the whole
 * field within the body bytes and, for name/value pairs, the offsets of the value. Subclasses only
 * say whether those bytes are URL-encoded on the wire.
 */
package com.dalvinia.net.http.parsing;

import java.io.Serializable;

/**
 * A field of a message body: a region of the body bytes and, for name/value pairs, the region
 * of the value within it.
 */
public abstract class Field implements Serializable
{
	protected Field(String name, int start, int length, int value_start, int value_length)
	{
		_name = name;
		_start = start;
		_length = length;
		_value_start = value_start;
		_value_length = value_length;
	}

	/** The decoded name, or null for a field without one. */
	public String getFieldName()
	{
		return _name;
	}

	public int getFieldStart()
	{
		return _start;
	}

	public int getFieldLength()
	{
		return _length;
	}

	public boolean isFieldNameValuePair()
	{
		// A negative value start marks a field with no value part, such as a bare form name, so
		// the value offsets mean something only when this returns true.
		return _value_start >= 0;
	}

	public int getFieldValueStart()
	{
		return _value_start;
	}

	public int getFieldValueLength()
	{
		return _value_length;
	}

	/** True when the field's bytes are URL-encoded on the wire. */
	public abstract boolean requiresUrlEncoding();

	private final String _name;
	private final int _start;
	private final int _length;
	private final int _value_start;
	private final int _value_length;
	private static final long serialVersionUID = 1L;
}
