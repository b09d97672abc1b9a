/*
 * Holds the assignment that was edited together with the one created from it, either of which may
 * be null.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;

public class EditedActor<A extends Actor> {
	public EditedActor(SourceActorAssignment<A> edited,
			SourceActorAssignment<A> created) {
		_edited = edited;
		_created = created;
	}
	/**
	 * True only when both assignments exist and point to the same actor object.
	 */
	public boolean isSameActor() {
		return _edited != null && _created != null && _edited._actor == _created._actor;
	}
	public final SourceActorAssignment<A> _edited;
	public final SourceActorAssignment<A> _created;
}
