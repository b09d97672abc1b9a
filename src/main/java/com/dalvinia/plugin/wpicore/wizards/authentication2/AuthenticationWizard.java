/*
 * Builds the compound user-identity wizard. The constructor creates the HTTP and web-form
 * sub-wizards sharing one toolkit creator, and addPages offers both on a single launch page as
 * options tied to their pro-requirement keys. The HTTP option starts selected only when that
 * sub-wizard advises configuration.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.authentication2.http.ConnectionNegotiationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.webform.WebFormWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.MultiWizardLaunchPage;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.repository.Repository;

/**
 * User identity wizard: a launch page offers HTTP/NTLM/proxy authentication and web-form login,
 * each a sub-wizard. HTTP authentication is selected by default when the recording advises it.
 */
public class AuthenticationWizard extends CompoundWizard
{
	public AuthenticationWizard(FormToolkitCreator ftc, Repository repo, HTTPTestCase testcase, ProRequirementSynchronizer2 requires_pro)
	{
		// Without a creator from the caller, the wizard makes and disposes its own.
		_own_toolkit = (ftc == null);
		// A creator passed in stays the caller's to dispose; a null one, as
		// OpenAuthenticationWizardAction passes, makes this wizard create its own and own it.
		_toolkit_creator = _own_toolkit ? new FormToolkitCreator(this) : ftc;
		_requires_pro = requires_pro;
		_http_wizard = new ConnectionNegotiationWizard(_toolkit_creator, repo, testcase, requires_pro);
		_webform_wizard = new WebFormWizard(_toolkit_creator, repo, testcase, requires_pro);
		setWindowTitle(TextFactory.getText("AuthenticationWizard.windowtitle"));
	}

	@Override
	public void addPages()
	{
		BaseWizardOption http = new BaseWizardOption(_http_wizard, "AuthenticationWizard.http.", _requires_pro,
			ProRequirementSynchronizer2.Key.ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD);
		// The advice is read when the pages are added, so the default reflects the test case at
		// that moment.
		http.setDefaultRunState(_http_wizard.isConfigurationAdvised());
		BaseWizardOption webform = new BaseWizardOption(_webform_wizard, "AuthenticationWizard.webform.", _requires_pro,
			ProRequirementSynchronizer2.Key.ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD);
		MultiWizardLaunchPage page = new MultiWizardLaunchPage("authtypes", _toolkit_creator, new SubWizardOption[] { http, webform });
		page.configureText("AuthenticationWizard.types");
		addPage(page);
	}

	@Override
	public void dispose()
	{
		// Only a creator this wizard made is disposed here; a creator shared with a caller is left
		// for the caller to dispose.
		if (_own_toolkit)
			_toolkit_creator.dispose(this);
		super.dispose();
	}

	private final FormToolkitCreator _toolkit_creator;
	private final boolean _own_toolkit;
	@Deprecated
	private final ProRequirementSynchronizer2 _requires_pro;
	private final ConnectionNegotiationWizard _http_wizard;
	private final WebFormWizard _webform_wizard;
}
