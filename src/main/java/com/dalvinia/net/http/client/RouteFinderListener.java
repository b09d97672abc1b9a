/*
 * Receives started once with the route count, then a starting and finished pair for each checked
 * route, then finished.
 */
package com.dalvinia.net.http.client;

/**
 * Hears how a {@link RouteFinder} progresses.
 */
public interface RouteFinderListener
{
	void started(int num_to_check);

	void startingRouteCheck(HttpRoute route);

	void finishedRouteCheck(HttpRoute route);

	void finished();
}
