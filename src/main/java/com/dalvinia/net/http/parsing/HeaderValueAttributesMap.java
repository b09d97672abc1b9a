/*
 * Parses a parameterised header value once, in the constructor, into a trimmed base value and a
 * name-to-value map kept in header order.
 */
package com.dalvinia.net.http.parsing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A header value split into its base value and its ";"-separated attributes,
 * e.g. "text/html; charset=UTF-8".
 */
public class HeaderValueAttributesMap
{
	public HeaderValueAttributesMap(String value)
	{
		String[] parts = value.split(";");
		_base = parts[0].trim();
		for (int i = 1; i < parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			// Names are lower-cased with the root locale here and in getAttribute, which makes
			// lookups case-insensitive; a bare name without '=' is stored with an empty value.
			String name = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim().toLowerCase(Locale.ROOT);
			String val = eq < 0 ? "" : parts[i].substring(eq + 1).trim();
			if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\""))
			{
				// Strips one pair of surrounding quotes, so "\"UTF-8\"" becomes UTF-8; a lone
				// quote character is left as it is.
				val = val.substring(1, val.length() - 1);
			}
			// A repeated attribute name overwrites the earlier value.
			_attributes.put(name, val);
		}
	}

	public String getBaseValue()
	{
		return _base;
	}

	/** The attribute's value (case-insensitive name), or null. */
	public String getAttribute(String name)
	{
		return _attributes.get(name.toLowerCase(Locale.ROOT));
	}

	private final String _base;
	private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
}
