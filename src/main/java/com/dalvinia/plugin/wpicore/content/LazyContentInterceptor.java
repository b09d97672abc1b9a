/*
 * Handle to an ongoing watch for content; cancelling it stops the watch.
 */
package com.dalvinia.plugin.wpicore.content;

/**
 * Watches for content that was not available when asked for; cancel stops the watching.
 */
public interface LazyContentInterceptor
{
	void cancel();
}
