/*
 * Receives the late answer to a content request: whether the content was found, followed by
 * disposal.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Receives the late answer to a content request: found or not found, then disposed.
 */
public interface LazyContentInterceptCallback
{
	void contentFound(HttpTransaction txn);

	void contentNotFound();

	void dispose();
}
