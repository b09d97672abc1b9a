/*
 * Menu option that creates and edits content validators on an HTTP transaction. createDialog opens
 * a ContentValidatorCreationDialog, casting the edited validator to ContentValidator.
 * supportsEditing accepts only validators whose class is exactly ContentValidator on a transaction
 * the option is enabled for.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class ContentValidatorCreationOption extends
		ActorCreationOption<HttpValidator> {
	@Override
	public ActorCreationDialog<HttpValidator> createDialog(final Shell parent,
			final HttpTransaction transaction, final HTTPTestCase testcase,
			final Repository repository, final HttpValidator editee) {
		return new ContentValidatorCreationDialog(parent, transaction,
				testcase, repository, (ContentValidator) editee);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory
				.getText("ContentValidatorCreationOption.menu_description");
	}

	@Override
	public SourceActorAssignment<HttpValidator> findDefaultEditTarget(
			final Collection<SourceActorAssignment<HttpValidator>> func_actors,
			final HttpTransaction transaction) {
		// Returning null means no default target is chosen from the existing validators.
		return null;
	}

	@Override
	public boolean supportsEditing(
			final SourceActorAssignment<HttpValidator> actor) {
		// Exact class equality is used, so subclasses of ContentValidator are not accepted.
		return isEnabledFor(actor._transaction)
				&& actor._actor.getClass() == ContentValidator.class;
	}
}
