/*
 * Keeps an ordered, mutable list of actors of one type. Callers read it by index or as a copy, and
 * change it only through add and remove.
 */
package com.dalvinia.net.http.actors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actors of one kind on a transaction, in the order they act.
 */
public class ActorList<A extends Actor> implements Serializable
{
	public int size()
	{
		return _actors.size();
	}

	public A get(int index)
	{
		return _actors.get(index);
	}

	public void addActor(A actor)
	{
		_actors.add(actor);
	}

	/**
	 * Removes the first element equal to the actor and returns false when none matched.
	 */
	public boolean removeActor(A actor)
	{
		return _actors.remove(actor);
	}

	public List<A> getActors()
	{
		return new ArrayList<A>(_actors);
	}

	private final List<A> _actors = new ArrayList<A>();

	private static final long serialVersionUID = 1L;
}
