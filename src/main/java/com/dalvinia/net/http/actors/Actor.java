/*
 * Defines what every transaction actor offers: a tag that can be read and replaced, and a one-line
 * description.
 */
package com.dalvinia.net.http.actors;

import java.io.Serializable;

/**
 * Something attached to a transaction that acts on it during replay: a filter, validator,
 * extractor or processor. A tag marks actors a wizard created (null: made by the user).
 */
public interface Actor extends Serializable
{
	String getTag();

	void setTag(String tag);

	/** One line saying what the actor does, for tables and the clipboard. */
	String getDescription();
}
