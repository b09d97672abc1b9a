/*
 * A leaf group for one path plus one query string. Its URL part is its "?query" name.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;

/** Leaf group of the transactions sharing a path and one query string; its name is "?query". */
public class UrlQueryGroup extends UrlMatchGroup
{
	UrlQueryGroup(UrlPathGroup parent, String name)
	{
		super(parent, name);
	}

	@Override
	protected UrlGroup createChild(String name)
	{
		// Leaves have no children, so any request for one throws.
		throw new IllegalArgumentException("query group has no children: " + name);
	}

	@Override
	public Collection<FieldFacade> getFields() { return Collections.emptySet(); }

	@Override
	protected StringBuilder assembleUrl()
	{
		return getParent().assembleUrl().append(getName());
	}
}
