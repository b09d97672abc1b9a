/*
 * Splits Cookie and Set-Cookie header values into name/value pairs. Both are stored as ISO-8859-1
 * bytes, so toString decodes them with the same charset they were encoded with.
 */
package com.webperfcenter.net;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;

/**
 * A cookie as sent in a Cookie header or set by a Set-Cookie header: name and value bytes.
 */
public class Cookie implements Serializable
{
	public Cookie(byte[] name, byte[] value)
	{
		_name = name;
		_value = value;
	}

	public byte[] getName()
	{
		return _name;
	}

	/** The value, or null for a cookie written without "=". */
	public byte[] getValue()
	{
		return _value;
	}

	/** The cookies of the Cookie headers ("a=1; b=2"). */
	public static List<Cookie> parseCookieHeaders(HeaderSet headers)
	{
		List<Cookie> cookies = new ArrayList<Cookie>();
		// The loop passes the last found index back to findHeaderByID, starting from -1, and stops
		// on a negative result, so every Cookie header is read in order.
		for (int i = -1; (i = headers.findHeaderByID(HeaderID.COOKIE, i)) >= 0;)
		{
			for (String pair : headers.getHeaderValue(i).split(";"))
			{
				// Blank pieces, such as the one after a trailing ";", are skipped; "a=1; b" gives
				// a with value 1 and b with a null value.
				if (pair.trim().length() > 0) cookies.add(parse(pair));
			}
		}
		return cookies;
	}

	/** The cookies the Set-Cookie headers set (the attributes after the first ";" are left out). */
	public static List<Cookie> parseSetCookieHeaders(HeaderSet headers)
	{
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (int i = -1; (i = headers.findHeaderByID(HeaderID.SET_COOKIE, i)) >= 0;)
		{
			String value = headers.getHeaderValue(i);
			int semi = value.indexOf(';');
			// Only the part before the first ';' is the cookie: "id=7; Path=/" gives id=7.
			cookies.add(parse(semi < 0 ? value : value.substring(0, semi)));
		}
		return cookies;
	}

	private static Cookie parse(String pair)
	{
		int eq = pair.indexOf('=');
		String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
		// Only the first '=' splits, so "t=a=b" gives name t and value "a=b"; an empty value after
		// '=' becomes an empty array, not null.
		String value = eq < 0 ? null : pair.substring(eq + 1).trim();
		return new Cookie(name.getBytes(StandardCharsets.ISO_8859_1), value == null ? null : value.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public String toString()
	{
		// A null value prints the bare name without '=', matching how such a cookie was parsed.
		return new String(_name, StandardCharsets.ISO_8859_1) + (_value == null ? "" : "=" + new String(_value, StandardCharsets.ISO_8859_1));
	}

	private final byte[] _name;
	private final byte[] _value;
	private static final long serialVersionUID = 1L;
}
