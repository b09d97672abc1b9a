/*
 * Applies one Set-Cookie-style line, read from a data source each time the processor runs, to the
 * user's cookies in UserState. The name=value before the first ';' sets the cookie, and of the
 * attributes only Max-Age is consulted. apply is static so a line can be applied without a data
 * source.
 */
package com.dalvinia.net.http.processor;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.webperfcenter.util.TextFactory;

/**
 * Sets or deletes a cookie of the virtual user. Its data source yields a Set-Cookie line
 * ("name=value; attributes"); "Max-Age=0" or an empty value deletes the cookie.
 */
public class CookieProcessor implements TransactionProcessor, Serializable
{
	@SuppressWarnings("rawtypes")
	public CookieProcessor(DataSource source, int priority_class)
	{
		_source = source;
		_priority_class = priority_class;
	}

	@SuppressWarnings("rawtypes")
	public DataSource getDataSource()
	{
		return _source;
	}

	public int getPriorityClass()
	{
		return _priority_class;
	}

	@SuppressWarnings("unchecked")
	public void process(HttpTransaction txn, UserState state)
	{
		// duplicate() gives an independent position and limit over the same content, so reading
		// the bytes here leaves the data source's buffer position untouched.
		ByteBuffer value = _source.getValue(state).duplicate();
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		// ISO-8859-1 turns each byte into one char, the same way the message parser reads wire
		// text.
		apply(new String(bytes, StandardCharsets.ISO_8859_1), state);
	}

	static void apply(String line, UserState state)
	{
		HeaderValueAttributesMap map = new HeaderValueAttributesMap(line);
		String pair = map.getBaseValue();
		int eq = pair.indexOf('=');
		String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
		String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
		// Example: "sid=abc; Path=/; Max-Age=0" sets sid to null, as do "sid=" and a bare "sid";
		// the attribute name is matched case-insensitively, but the value must be exactly "0".
		boolean delete = value.length() == 0 || "0".equals(map.getAttribute("max-age"));
		state.setCookieValue(name, delete ? null : value);
	}

	public String getDescription()
	{
		return TextFactory.getText("CookieProcessor.description");
	}

	public String getTag()
	{
		return _tag;
	}

	public void setTag(String tag)
	{
		_tag = tag;
	}

	@Override
	public String toString()
	{
		return "CookieProcessor(" + _source + ", " + _priority_class + ")";
	}

	@SuppressWarnings("rawtypes")
	private final DataSource _source;
	private final int _priority_class;
	private String _tag;
	private static final long serialVersionUID = 1L;

}
