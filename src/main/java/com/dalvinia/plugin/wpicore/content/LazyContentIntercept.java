package com.dalvinia.plugin.wpicore.content;

/**
 * Accepts late answers to a content request: an intercept that keeps watching for the content
 * asks it for the callback to report to.
 */
public interface LazyContentIntercept
{
	/**
	 * @param interceptor cancels the watching once the answer is no longer wanted
	 * @return the callback, or null when no late answer is wanted
	 */
	LazyContentInterceptCallback createCallback(LazyContentInterceptor interceptor);
}
