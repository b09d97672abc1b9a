/*
 * Finished by AbstractAuthenticationWizard when the page lies on the user's path back from the
 * last viewed page.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

/**
 * A wizard page with work of its own to commit when the wizard finishes with it on the path.
 */
public interface FinishablePage {
	void finish();
}
