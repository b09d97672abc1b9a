/*
 * Abstract description of one actor kind: its menu text and the transactions that allow it. It
 * also says which existing assignments it can edit, which one to edit instead of creating, and
 * makes its dialog, given null to create or an actor to edit.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * One kind of actor the user can create or edit from the actors view, with the dialog doing it.
 */
public abstract class ActorCreationOption<A extends Actor> {

	/**
	 * @param actor the actor to edit, or null to create a new one
	 */
	public abstract ActorCreationDialog<A> createDialog(Shell s, HttpTransaction txn, HTTPTestCase testcase,
			Repository repo, A actor);

	/**
	 * The menu text of this option.
	 */
	public abstract CharSequence getDescription();

	/**
	 * Returns the assignment that creating on the given transaction should edit instead, or null
	 * to create a new actor.
	 */
	public abstract SourceActorAssignment<A> findDefaultEditTarget(Collection<SourceActorAssignment<A>> actors,
			HttpTransaction txn);

	/**
	 * Whether this option's dialog can edit the given assignment.
	 */
	public abstract boolean supportsEditing(SourceActorAssignment<A> actor);

	/**
	 * Whether an actor of this kind can be created on the given transaction.
	 */
	public boolean isEnabledFor(HttpTransaction txn) {
		// By default only a missing transaction disables the option.
		return txn != null;
	}
}
