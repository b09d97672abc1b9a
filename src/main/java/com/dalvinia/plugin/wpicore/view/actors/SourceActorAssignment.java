package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;

/**
 * An actor together with the transaction and the actor list of that transaction it belongs to.
 */
public class SourceActorAssignment<A extends Actor> {

	public SourceActorAssignment(ActorList<A> list, A actor, HttpTransaction transaction) {
		_list = list;
		_actor = actor;
		_transaction = transaction;
	}

	/**
	 * Adds the actor to its list.
	 */
	public void create() {
		_list.addActor(_actor);
	}

	/**
	 * Removes the actor from its list.
	 */
	public void delete() {
		_list.removeActor(_actor);
	}

	private final ActorList<A> _list;
	public final A _actor;
	public final HttpTransaction _transaction;
}
