package com.dalvinia.analyzer.replay;

/**
 * Hears the {@link Replayer} start, pause, think, complete pages and stop.
 */
public interface ReplayerListener
{
	void aboutToStartReplay();

	void replayStarted();

	void replayPaused();

	void replayStopped();

	/** @param page_id the page just completed (a WebPage) */
	void pageCompleted(Object page_id);

	void isThinking(boolean thinking);
}
