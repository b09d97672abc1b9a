/*
 * Holds the option that says whether a path group also takes the URLs that add a query to its
 * path; it starts true.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

/** How a URL group tree aggregates transactions. */
public class UrlGroupingParameters
{
	/** Whether a path group also matches the transactions whose URL adds a query to that path */
	public boolean getPathsMatchQueries() { return _paths_match_queries; }
	public void setPathsMatchQueries(boolean match) { _paths_match_queries = match; }

	private boolean _paths_match_queries = true;
}
