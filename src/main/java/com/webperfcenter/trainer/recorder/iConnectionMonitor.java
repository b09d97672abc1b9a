/*
 * Reports the state of a recorder's connections through boolean queries, the time traffic last
 * passed, and what is still awaited.
 */
package com.webperfcenter.trainer.recorder;

/**
 * What a recorder's connections are doing now: sending, receiving, waiting or idle.
 */
public interface iConnectionMonitor
{
	/** When traffic last passed (ms since 1970). */
	long lastActivity();

	boolean isActive();

	/** Requests are outstanding but nothing has passed for a while. */
	boolean isStalled();

	boolean isIdle();

	boolean isSending();

	boolean isReceiving();

	/** The URLs still waiting for their responses. */
	Object waitingOn();
}
