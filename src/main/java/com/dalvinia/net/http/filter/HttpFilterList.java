/*
 * Collects a transaction's request filters, adding each one through the ActorList base.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.actors.ActorList;

/**
 * A transaction's filters.
 */
public class HttpFilterList extends ActorList<HttpFilter>
{
	public void addFilter(HttpFilter filter)
	{
		addActor(filter);
	}

	private static final long serialVersionUID = 1L;
}
