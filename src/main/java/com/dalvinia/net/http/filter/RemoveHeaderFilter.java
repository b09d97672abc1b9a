/*
 * A request filter that strips every header with one ID, run at the priority given when it is
 * built; it also carries a settable tag.
 */
package com.dalvinia.net.http.filter;

import java.io.Serializable;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.webperfcenter.util.TextFactory;

/**
 * Removes every header with a given name from the request.
 */
public class RemoveHeaderFilter implements HttpFilter, Serializable
{
	public RemoveHeaderFilter(HeaderID header, int priority)
	{
		_header = header;
		_priority = priority;
	}

	public void filter(HttpRequest request)
	{
		// Removes all headers matching the ID, not just the first, so a repeated header is gone
		// entirely.
		request.getHeaders().removeHeaders(_header);
	}

	public int getPriority()
	{
		return _priority;
	}

	public String getDescription()
	{
		return TextFactory.getText("RemoveHeaderFilter.description", new Object[] { _header.getName() });
	}

	public String getTag()
	{
		return _tag;
	}

	public void setTag(String tag)
	{
		_tag = tag;
	}

	private final HeaderID _header;
	private final int _priority;
	private String _tag;
	private static final long serialVersionUID = 1L;
}
