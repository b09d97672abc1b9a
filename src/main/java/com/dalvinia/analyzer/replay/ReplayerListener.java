/*
 * Callbacks through which a replayer reports starting, pausing and stopping a replay, each page it
 * completes, and when it starts or stops thinking.
 */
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

	/** @param page_id the page just completed (its zero-based index, an Integer) */
	void pageCompleted(Object page_id);

	void isThinking(boolean thinking);
}
