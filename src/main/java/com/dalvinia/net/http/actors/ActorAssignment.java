/*
 * Pairs an actor with its target list, so the same object can add the actor and later remove it
 * again, for example to apply or undo a change.
 */
package com.dalvinia.net.http.actors;

/**
 * An actor together with the list it belongs (or is to belong) to.
 */
public class ActorAssignment<A extends Actor>
{
	public ActorAssignment(ActorList<A> list, A actor)
	{
		_list = list;
		_actor = actor;
	}

	/** Puts the actor on its list. */
	public void create()
	{
		_list.addActor(_actor);
	}

	/** Takes the actor off its list. */
	public void delete()
	{
		_list.removeActor(_actor);
	}

	public final ActorList<A> _list;
	public final A _actor;
}
