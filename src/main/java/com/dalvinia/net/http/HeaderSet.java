/*
 * Keeps header names and values in two parallel lists, matched index for index. On demand it
 * writes them into a cached byte array of "Name: value" lines plus the blank line that ends them.
 * Lookups go through HeaderID, so they ignore case, and they return the first match in order.
 * Every mutator discards the cache so the next peekBytes rebuilds it. The cache is transient, so a
 * deserialized set also rebuilds it on first use.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * The ordered headers of a message. Names and values are kept as ISO-8859-1 text so that
 * their wire bytes are reproduced exactly.
 */
public class HeaderSet implements Serializable
{
	public int getNumberHeaders()
	{
		return _names.size();
	}

	public String getHeaderName(int index)
	{
		return _names.get(index);
	}

	public String getHeaderValue(int index)
	{
		return _values.get(index);
	}

	/** Index of the first header with that id, or -1. */
	public int findHeaderByID(HeaderID id)
	{
		return findHeaderByID(id, -1);
	}

	/** Index of the first header with that id after the given index, or -1. */
	public int findHeaderByID(HeaderID id, int after)
	{
		// Starting at after + 1 lets callers walk duplicates: pass the previous hit to find the
		// next one, or pass -1 to start at the front.
		for (int i = after + 1; i < _names.size(); i++)
		{
			if (id.matches(_names.get(i)))
			{
				return i;
			}
		}
		return -1;
	}

	/** The value of the first header with that id, or null. */
	public String getHeaderValueByID(HeaderID id)
	{
		int i = findHeaderByID(id);
		return i < 0 ? null : _values.get(i);
	}

	public HeaderValueAttributesMap getHeaderValueMap(int index)
	{
		return new HeaderValueAttributesMap(_values.get(index));
	}

	/** The parsed value of the first header with that id, or null. */
	public HeaderValueAttributesMap getHeaderValueMap(HeaderID id)
	{
		int i = findHeaderByID(id);
		return i < 0 ? null : getHeaderValueMap(i);
	}

	public void addHeader(String name, String value)
	{
		_names.add(name);
		_values.add(value);
		_bytes = null;
	}

	public void addHeader(HeaderID id, String value)
	{
		addHeader(id.getName(), value);
	}

	/** Replaces the first header with that id, or adds it. */
	public void setHeader(HeaderID id, String value)
	{
		int i = findHeaderByID(id);
		if (i < 0)
		{
			addHeader(id, value);
		}
		else
		{
			// Only the first matching header changes; later duplicates keep their values.
			_values.set(i, value);
			_bytes = null;
		}
	}

	/** Removes every header with that id; returns how many were removed. */
	public int removeHeaders(HeaderID id)
	{
		int removed = 0;
		// Each pass searches from the front, because removing an element shifts later indexes
		// down. With matches at 1 and 3, the second pass finds the old 3 at index 2.
		for (int i; (i = findHeaderByID(id)) >= 0; removed++)
		{
			_names.remove(i);
			_values.remove(i);
		}
		_bytes = null;
		return removed;
	}

	/** The header lines and the blank line ending them; valid up to {@link #getLength()}. */
	public byte[] peekBytes()
	{
		if (_bytes == null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < _names.size(); i++)
			{
				// ISO-8859-1 turns each char of the name and value into exactly one byte.
				out.writeBytes((_names.get(i) + ": " + _values.get(i) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			out.writeBytes(CRLF);
			_bytes = out.toByteArray();
		}
		return _bytes;
	}

	public int getLength()
	{
		// Builds the bytes first if needed, so the length always matches what peekBytes returns.
		return peekBytes().length;
	}

	private final List<String> _names = new ArrayList<String>();
	private final List<String> _values = new ArrayList<String>();
	private transient byte[] _bytes;
	private static final byte[] CRLF = { '\r', '\n' };
	private static final long serialVersionUID = 1L;
}
