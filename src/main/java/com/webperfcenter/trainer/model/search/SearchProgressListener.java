/*
 * Receives per-transaction progress, then one final result, on the search's background thread.
 */
package com.webperfcenter.trainer.model.search;

/**
 * Hears how far a search got and its result.
 */
public interface SearchProgressListener
{
	void progressUpdate(int complete, int total);

	void searchComplete(SearchResult result);
}
