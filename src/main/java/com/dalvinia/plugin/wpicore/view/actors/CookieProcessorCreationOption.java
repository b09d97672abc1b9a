/*
 * Menu option that creates and edits cookie processors on an HTTP transaction. createDialog opens
 * a CookieProcessorCreationDialog, casting the edited processor to CookieProcessor, and
 * supportsEditing accepts only processors whose class is exactly CookieProcessor on a transaction
 * the option is enabled for.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class CookieProcessorCreationOption extends
		ActorCreationOption<TransactionProcessor> {
	@Override
	public ActorCreationDialog<TransactionProcessor> createDialog(
			final Shell parent, final HttpTransaction transaction,
			final HTTPTestCase testcase, final Repository repository,
			final TransactionProcessor editee) {
		return new CookieProcessorCreationDialog(parent, transaction, testcase,
				repository, (CookieProcessor) editee);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("CookieProcessorCreationOption.menu_description");
	}

	@Override
	public SourceActorAssignment<TransactionProcessor> findDefaultEditTarget(
			final Collection<SourceActorAssignment<TransactionProcessor>> func_actors,
			final HttpTransaction transaction) {
		// Returning null means no default target is picked from the existing processors.
		return null;
	}

	@Override
	public boolean supportsEditing(
			final SourceActorAssignment<TransactionProcessor> actor) {
		// The class comparison is exact, so subclasses of CookieProcessor do not match.
		return isEnabledFor(actor._transaction)
				&& actor._actor.getClass() == CookieProcessor.class;
	}
}
