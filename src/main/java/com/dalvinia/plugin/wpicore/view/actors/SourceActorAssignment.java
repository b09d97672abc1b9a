/*
 * Links an actor and its actor list with the transaction that owns it, so the UI can tell which
 * transaction an actor belongs to.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;

/**
 * An actor together with the transaction and the actor list of that transaction it belongs to.
 */
public class SourceActorAssignment<A extends Actor> extends ActorAssignment<A> {

	public SourceActorAssignment(ActorList<A> list, A actor, HttpTransaction transaction) {
		super(list, actor);
		_transaction = transaction;
	}

	/**
	 * ExtractorListProvider's supportsEditing reads this field to check whether editing is enabled
	 * for that transaction.
	 */
	public final HttpTransaction _transaction;
}
