/*
 * Covers all six replay events, page completion and think-time changes among them, each as a
 * no-op.
 */
package com.dalvinia.analyzer.replay;

/**
 * A {@link ReplayerListener} that does nothing; override only the events needed.
 */
public class BaseReplayListener implements ReplayerListener
{
	public void aboutToStartReplay()
	{
	}

	public void replayStarted()
	{
	}

	public void replayPaused()
	{
	}

	public void replayStopped()
	{
	}

	public void pageCompleted(Object page_id)
	{
	}

	public void isThinking(boolean thinking)
	{
	}
}
