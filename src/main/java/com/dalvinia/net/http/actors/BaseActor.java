/*
 * Gives actors a stored tag field and makes their toString return the description, so lists and
 * tables show it with no extra code.
 */
package com.dalvinia.net.http.actors;

/**
 * Keeps an actor's tag.
 */
public abstract class BaseActor implements Actor
{
	public String getTag()
	{
		return _tag;
	}

	public void setTag(String tag)
	{
		_tag = tag;
	}

	@Override
	public String toString()
	{
		return getDescription();
	}

	private String _tag;

	private static final long serialVersionUID = 1L;
}
