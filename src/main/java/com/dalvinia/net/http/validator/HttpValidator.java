package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;

/**
 * Decides whether a replayed transaction succeeded.
 */
public interface HttpValidator extends Actor
{
	/** Null when the transaction passes, else why it failed. */
	String validate(HttpTransaction txn);
}
