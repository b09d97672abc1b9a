/*
 * Offers the size validator dialog for an HTTP transaction. The option is available only when the
 * response carries a Content-Length header, and it edits only actors whose class is exactly
 * SizeValidator.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

class SizeValidatorCreationOption extends ActorCreationOption<HttpValidator>	
{
	@Override
	public ActorCreationDialog<HttpValidator> createDialog(Shell s, HttpTransaction txn,
		  HTTPTestCase testcase, Repository repo, HttpValidator actor)
	{
		// The actor is cast, so it must be a SizeValidator or null; null starts from unset
		// constraints.
		return new SizeValidatorCreationDialog(s, txn.getResponse(), repo, (SizeValidator) actor);
	}

	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("SizeValidatorCreation.menu_description");
	}

	/**
	 * findHeaderByID returning a non-negative result is taken as the header being present.
	 */
	@Override
	public boolean isEnabledFor(HttpTransaction txn)
	{
		// Must have Content-Length header.
		return txn.getResponse().getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0 && super.isEnabledFor(txn);
	}
	 
	@Override public SourceActorAssignment<HttpValidator> findDefaultEditTarget(
			  Collection<SourceActorAssignment<HttpValidator>> actors, HttpTransaction txn)
	{
		return ActorListProvider.findFirstEditableTarget(actors, txn, this);
	}

	@Override
	public boolean supportsEditing(SourceActorAssignment<HttpValidator> saa)
	{
		// Exact class comparison excludes subclasses of SizeValidator.
		return isEnabledFor(saa._transaction) && saa._actor.getClass() == SizeValidator.class;
	}
}
