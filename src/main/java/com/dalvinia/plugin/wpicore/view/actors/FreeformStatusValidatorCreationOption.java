/*
 * Offers a menu option whose dialog creates or edits a FreeformStatusValidator on a transaction.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class FreeformStatusValidatorCreationOption extends ActorCreationOption<HttpValidator> {

	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell s,	HttpTransaction txn, HTTPTestCase testcase, Repository repo, HttpValidator actor) {
		// The actor is cast to FreeformStatusValidator, so any other validator type passed here
		// throws ClassCastException.
		return new FreeformStatusValidatorCreationDialog(s, txn, repo, (FreeformStatusValidator) actor);
	}

	@Override
	public CharSequence getDescription() { return TextFactory.getText("FreeformStatusValidatorCreationOption.menu_description"); }
	
	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget(Collection<SourceActorAssignment<HttpValidator>> actors, HttpTransaction txn) {
		// The default target is whichever one ActorListProvider finds first that this option can
		// edit.
		return ActorListProvider.findFirstEditableTarget(actors, txn, this);
	}
	
	@Override
	public boolean supportsEditing(SourceActorAssignment<HttpValidator> saa) {
		// Uses an exact class comparison, so subclasses of FreeformStatusValidator are not offered
		// for editing here.
		return isEnabledFor(saa._transaction) && saa._actor.getClass() == FreeformStatusValidator.class;
	}

}
