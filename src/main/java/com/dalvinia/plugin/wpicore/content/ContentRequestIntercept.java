package com.dalvinia.plugin.wpicore.content;

/**
 * Answers a URL requested by rendered content with a recorded transaction.
 */
public interface ContentRequestIntercept
{
	/**
	 * @param intercept told later when the content may still turn up (a replay in progress), or
	 *            null when only an immediate answer is wanted
	 * @return the match, or null when none is known now
	 */
	ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept intercept);
}
