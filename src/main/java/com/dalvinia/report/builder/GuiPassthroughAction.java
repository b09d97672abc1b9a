/*
 * Parses report action links into a command and parameters, decoded from URL form and kept in link
 * order, which the editor reads by name.
 */
package com.dalvinia.report.builder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action link in a report that the editor handles (e.g. "action:help?helpid=summary"): a
 * command and its parameters.
 */
public class GuiPassthroughAction
{
	public static final String SCHEME = "action:";

	public GuiPassthroughAction(String command, Map<String, String> parameters)
	{
		_command = command;
		_parameters = parameters;
	}

	/** Reads a link "action:command?name=value&..." (the scheme is optional). */
	public static GuiPassthroughAction parse(String link)
	{
		// For example, "action:help?helpid=summary" gives command help with helpid=summary. "help"
		// alone gives command help with no parameters.
		String text = link.startsWith(SCHEME) ? link.substring(SCHEME.length()) : link;
		int query = text.indexOf('?');
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (query >= 0)
			for (String pair : text.substring(query + 1).split("&"))
			{
				int eq = pair.indexOf('=');
				// Pairs without '=' or with an empty name are dropped. A repeated name takes the
				// later value but keeps its first position.
				if (eq > 0)
					parameters.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		return new GuiPassthroughAction(query >= 0 ? text.substring(0, query) : text, parameters);
	}

	private static String decode(String text)
	{
		// Decodes %XX escapes as UTF-8 and '+' as a space. A malformed escape throws
		// IllegalArgumentException.
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	public String getCommand()
	{
		return _command;
	}

	/** The parameter's value, or null. */
	public String getParameter(String name)
	{
		return _parameters.get(name);
	}

	private final String _command;
	private final Map<String, String> _parameters;
}
