/*
 * Finds a file name's MIME type in two steps: a lookup of the lower-cased extension in a small
 * built-in table, then the JDK's name-based guess. A second helper takes the part of a MIME type
 * before the slash.
 */
package com.dalvinia.net.http;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types from file names.
 */
public class MimeTypeMap
{
	/** The MIME type for the file name's extension, or null when unknown. */
	public static String getMimeType(String filename)
	{
		int dot = filename.lastIndexOf('.');
		// Only the text after the last dot counts, so "app.min.JS" looks up "js"; a name without a
		// dot skips the table and goes straight to URLConnection.
		String known = dot < 0 ? null : EXTRA.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
		return known != null ? known : URLConnection.guessContentTypeFromName(filename);
	}

	/** The category of a MIME type: "text/html" gives "text". */
	public static String getMimeCategory(String mimetype)
	{
		int slash = mimetype.indexOf('/');
		// Without a slash the whole string is returned, so "text" gives "text".
		return slash < 0 ? mimetype : mimetype.substring(0, slash);
	}

	private static final Map<String, String> EXTRA = new HashMap<String, String>();
	static
	{
		EXTRA.put("css", "text/css");
		EXTRA.put("js", "application/x-javascript");
		EXTRA.put("json", "application/json");
		EXTRA.put("svg", "image/svg+xml");
		EXTRA.put("ico", "image/x-icon");
		EXTRA.put("zip", "application/zip");
		EXTRA.put("pdf", "application/pdf");
	}
}
