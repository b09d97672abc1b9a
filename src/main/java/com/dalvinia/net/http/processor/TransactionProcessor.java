/*
 * Contract for actors that alter a virtual user's state around a transaction; getPriorityClass
 * returns one of the two constants to say when process is called.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * Changes a virtual user's state around a transaction, before its request
 * ({@link #BEFORE_REQUEST}) or after its response ({@link #AFTER_RESPONSE}).
 */
public interface TransactionProcessor extends Actor
{
	int AFTER_RESPONSE = 2;
	int BEFORE_REQUEST = 3;

	/** When the processor runs: {@link #BEFORE_REQUEST} or {@link #AFTER_RESPONSE}. */
	int getPriorityClass();

	void process(HttpTransaction txn, UserState state);
}
