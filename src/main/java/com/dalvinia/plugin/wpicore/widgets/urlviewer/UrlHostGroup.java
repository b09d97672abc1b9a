/*
 * Groups transactions by host and port. It works as the path group above the first segment: URLs
 * with an empty path match here, and its children are first segments. It has no editable fields.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;

/**
 * Group of the transactions to one "host[:port]". It acts as the path group just above the first
 * path segment: it matches the URLs with an empty path itself, and its children are the first
 * segments.
 */
public class UrlHostGroup extends UrlPathGroup
{
	UrlHostGroup(UrlProtocolGroup parent, String name)
	{
		// The -1 passed here is the path position that, per the class comment, sits above the
		// first segment.
		super(parent, name, -1);
	}

	/** A host has no path element to edit */
	@Override
	public Collection<FieldFacade> getFields() { return Collections.emptySet(); }
}
