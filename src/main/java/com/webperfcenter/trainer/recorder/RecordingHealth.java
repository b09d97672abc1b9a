/*
 * Keeps a set of flags that a recording raises as it sees the proxy check page, the resource that
 * page links to, and any traffic. The recording counts as healthy only once the linked resource
 * has been fetched through the recorder.
 */
package com.webperfcenter.trainer.recorder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * What a recording has seen so far, to tell whether the browser really used the recorder.
 */
public class RecordingHealth
{
	public enum Flags
	{
		BROWSER_REQUESTED_PROXY_CHECK_PAGE,
		BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE,
		ANY_TRAFFIC_RECORDED
	}

	/**
	 * Returns the live synchronized set, not a copy, so a flag added through it is seen at once by
	 * recordingWasHealthy.
	 */
	public Set<Flags> getHealthFlags()
	{
		return _flags;
	}

	/** The browser fetched through the recorder the resource linked from the proxy check page. */
	public boolean recordingWasHealthy()
	{
		return _flags.contains(Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE);
	}

	/**
	 * The synchronized wrapper makes single adds and contains checks atomic, but iterating it
	 * still needs a lock on the set itself.
	 */
	private final Set<Flags> _flags = Collections.synchronizedSet(EnumSet.noneOf(Flags.class));
}
