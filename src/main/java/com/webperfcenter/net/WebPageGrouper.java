/*
 * Classifies recorded transactions by the response Content-Type, falling back to the URL's last
 * path segment when there is none. startsNewPage combines the HTML test with the previous
 * transaction's response, so a document reached through a redirect stays in the current page. The
 * only state is the flag that switches page splitting on or off; the classifiers are static.
 */
package com.webperfcenter.net;

import java.util.Locale;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * Tells, while recording, which transactions start a new web page (HTML documents) and which are
 * resources of the current page (images, scripts, styles...).
 */
public class WebPageGrouper
{
	public boolean isRecordWebPpages()
	{
		return _record_pages;
	}

	/** With false, every transaction goes into the current page. */
	public void setRecordWebPages(boolean record)
	{
		_record_pages = record;
	}

	/** True when the transaction begins a new page: a web page that was not reached by redirection. */
	public boolean startsNewPage(HttpTransaction txn, HttpTransaction previous)
	{
		if (!_record_pages || !isWebPage(txn)) return false;
		// A missing previous transaction or response counts as no redirect; after a 302 with
		// Location, an HTML 200 stays in the current page.
		return previous == null || previous.getResponse() == null || !isRedirection(previous.getResponse());
	}

	/** 3xx responses with a Location header. */
	public static boolean isRedirection(HttpResponse response)
	{
		if (response == null) return false;
		int code = response.getStatusLine().getStatusCode();
		// A 3xx without a Location header, such as 304, is not treated as a redirect.
		return code >= 300 && code < 400 && response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0;
	}

	/** An image by its Content-Type, or without one, by its path's extension. */
	public static boolean isImage(HttpRequest request, HttpResponse response)
	{
		String type = contentType(response);
		if (type == null && request != null)
		{
			String last = request.getRequestLine().getUrl().getLastPathSegment();
			// Without a Content-Type, the type is looked up in MimeTypeMap from the last path
			// segment.
			type = last == null ? null : MimeTypeMap.getMimeType(last);
		}
		return type != null && type.startsWith("image/");
	}

	/** An HTML document by its Content-Type, or without one, by its path's ending. */
	public static boolean isWebPage(HttpTransaction txn)
	{
		String type = contentType(txn.getResponse());
		if (type != null)
		{
			// With a Content-Type present, only the two HTML types count and the path is not
			// consulted, so a .php URL serving JSON is not a page.
			return type.equals("text/html") || type.equals("application/xhtml+xml");
		}
		String last = txn.getRequest() == null ? null : txn.getRequest().getRequestLine().getUrl().getLastPathSegment();
		// Without a Content-Type, a missing request, an empty or missing last segment, or a known
		// ending counts as a page: "index.jsp" does, while "logo.png" does not.
		return last == null || last.length() == 0 || checkKnownWebPagePathEndings(last);
	}

	public static boolean isXML(HttpTransaction txn)
	{
		String type = contentType(txn.getResponse());
		// XHTML is excluded because isWebPage already treats it as a page.
		return type != null && (type.endsWith("/xml") || type.endsWith("+xml")) && !type.equals("application/xhtml+xml");
	}

	/** True when the path segment ends like a web page (.html, .jsp, .php...). */
	public static boolean checkKnownWebPagePathEndings(String path_segment)
	{
		// Lower-cased with Locale.ROOT so "INDEX.HTML" matches and the result does not depend on
		// the default locale.
		String s = path_segment.toLowerCase(Locale.ROOT);
		for (String ending : PAGE_ENDINGS)
		{
			if (s.endsWith(ending)) return true;
		}
		return false;
	}

	private static String contentType(HttpResponse response)
	{
		HeaderValueAttributesMap map = response == null ? null : response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		// Lower-cased so callers can compare against exact lower-case type strings.
		return map == null ? null : map.getBaseValue().toLowerCase(Locale.ROOT);
	}

	private static final String[] PAGE_ENDINGS = { ".html", ".htm", ".xhtml", ".shtml", ".jsp", ".jspx", ".asp", ".aspx", ".php", ".cfm", ".do", ".pl", ".cgi" };
	private boolean _record_pages = true;
}
