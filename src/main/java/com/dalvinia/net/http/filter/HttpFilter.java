/*
 * Declares the request-rewriting step that a transaction's filters perform, together with their
 * ordering key.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.actors.Actor;

/**
 * Changes a request before it is sent. Filters run in order of priority, lowest first.
 */
public interface HttpFilter extends Actor
{
	void filter(HttpRequest request);

	int getPriority();
}
