/*
 * Builds a compound configuration wizard for one test case selection, made of optional hostname
 * pages, then a novice launch page (authentication, application state), then an expert launch page
 * (network-error removal, validators). Each launch page has an advanced check box. On the novice
 * page it decides whether the expert page is shown. On the expert page, checking it disables the
 * expert options, blocks going back, marks the wizard complete and keeps sub-wizards out of the
 * finish list. flatten always queues a hostname finishable ahead of any sub-wizard finishables.
 * Options are created in the constructor and pages in addPages, and the toggle-dependent methods
 * read the expert page's check box, so they need its control to exist.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.verification.NetworkArtifactRemover;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Runner;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.GuidedAndAutomaticOption;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.plugin.wpicore.wizards.composite.RunTaskOption;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnameFilterWizardPage;
import com.dalvinia.plugin.wpicore.wizards.hostnamefilter.HostnamePickerWizardPage;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationWizard;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ConfigurationWizardStarter2 extends CompoundWizard {

	
	/**
	 * Constructor for ConfigurationWizardStarter2.
	 */
	public ConfigurationWizardStarter2(TestcaseSelection tcs) {

        // The toolkit creator is bound to this wizard and released in dispose with the same
        // wizard.
        FormToolkitCreator toolkit_creator = new FormToolkitCreator(this);
        
		_test_selection = tcs;
		_toolkit_creator = toolkit_creator;

		
		// The option arrays are built before any page exists because the launch pages are
		// constructed from them in addPages.
		_novice_options = createNoviceOptions(tcs,_toolkit_creator);
		_expert_options = createExpertOptions(tcs,_toolkit_creator);

		setDefaultPageImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo32.png")); //$NON-NLS-1$

		// The title text is parameterized by the root test case name.
		setWindowTitle(TextFactory.getText(
			"ConfigurationWizardStarter.window_title", new Object[] {  //$NON-NLS-1$
				tcs.getRootTestcase().getName()}));
	}

	public void dispose() {
		// The toolkit is disposed before super.dispose.
		_toolkit_creator.dispose(this);
		super.dispose();
	}

	/**
	 * The order of addPage calls fixes the page sequence: hostname pages (zero, one or two),
	 * novice, expert. findNextPage depends on the expert page directly following the novice page.
	 */
	public void addPages() {
			addHostnameConfigurationPages();
			createNovicePage();
			addPage(_novice_page);
			createExpertPage();
			addPage(_expert_page);

	}
	
	private void addHostnameConfigurationPages() {
		// Both hostname pages are always created, even when neither is added, because flatten
		// still calls apply on the filter page and reads the picker selection.
		_hostname_picker_page = new HostnamePickerWizardPage("hostname_picker", _test_selection.getRootTestcase());
		_hostname_filter_page = new HostnameFilterWizardPage("hostname_filter", _test_selection.getRootTestcase());
		// The filter page keeps following the picker page: each picker event pushes its selection
		// in as the primary hostname and refreshes the filter page.
		_hostname_picker_page.addListener(new Listener() {
            public void handleEvent(Event event) {
                // Primary hostname must change on lower pages.
                _hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());
                _hostname_filter_page.refresh();
            }
		});
		
		// The picker must be configured from the filter preferences before its selection is read,
		// so that the primary hostname matches those preferences.
		_hostname_picker_page.configure(_hostname_filter_page.getPreferences());
		_hostname_filter_page.setPrimaryHostname(_hostname_picker_page.getSelection());

		// With no meaningful choices, no hostname page is added. Otherwise the filter page is
		// added, preceded by the picker only when a preferred hostname is needed.
		if (_hostname_filter_page.hasMeaningfulChoices()) {
			if (_hostname_filter_page.needsPreferredHostname()) {
				addPage(_hostname_picker_page);
			}
			addPage(_hostname_filter_page);
		}
	}
	
	private void createNovicePage() {
		_novice_page = new MultiWizardLaunchPageWithToggle("noviceWizards", _toolkit_creator, _novice_options);
		// The root test case name is passed as the only message parameter.
		_novice_page.configureText("WizardLaunchPage.noviceWizards", null, null, new String[]{_test_selection.getRootTestcase().getName()}, null);

		_novice_page.addAdvancedToggleListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent evt) {
				// Only unchecking acts, and it resets the expert options, not the novice ones, to
				// their default selection.
				if (!((Button)evt.widget).getSelection()) {
					// When unchecked, restore default selection states.
					for (SubWizardOption opt : _expert_options) {
						opt.restoreDefaultSelection();
					}
				}
				// Buttons are refreshed because findNextPage and isComplete depend on the toggle
				// states.
				getContainer().updateButtons();
			}
		});
		
	}
	
	private void createExpertPage() {
		_expert_page = new MultiWizardLaunchPageWithToggle("expertWizards", _toolkit_creator, _expert_options);
		_expert_page.configureText("WizardLaunchPage.expertWizards", null, null, new String[]{_test_selection.getRootTestcase().getName()}, null);

		_expert_page.addAdvancedToggleListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent evt) {
				// Checking the expert toggle gives enable = false, so every expert option is
				// greyed out and going back is disallowed. Unchecking reverses both.
				boolean enable = !((Button)evt.widget).getSelection();
				for (SubWizardOption opt : _expert_options) {
					opt.setEnabled(enable);
				}
				_expert_page.allowFlipToPreviousPage(enable);
				getContainer().updateButtons();
			}
		});
	}
	
	/**
	 * The hostname finishable has priority -1 and is added in every case. Sub-wizard finishables
	 * from super.flatten are appended only when the expert toggle is unchecked.
	 */
	public void flatten(ArrayList<PrioritizedFinishable> finishables) {
		// The hostname configuration is always applied, even when the sub-wizards are skipped.
		finishables.add(new PrioritizedFinishable(-1) {
			@Override
            public boolean preflight() {
				// Apply the "black list" of hostnames.
				_hostname_filter_page.apply();
				// Applying the hostname blacklist never vetoes the finish.
				return true;
			}

			@Override
            public void post() {
                RefreshManager.getInstance().refreshSoon(getShell().getDisplay());
                // Records the picker selection in the session usage log under list item 7, then
                // marks the root test case as configured.
                UsageLoggingManager.getInstance().getSessionLog().addListItem(7,
                        _hostname_picker_page.getSelection());
                _test_selection.getRootTestcase().setConfigured(true);
			}
		});
		
		if (shouldRunWizards()) {
			super.flatten(finishables);
		}
	}
	
	public boolean isComplete() {
		// With the expert toggle checked, the wizard can finish regardless of the sub-wizards' own
		// completion.
		if (!shouldRunWizards()) {
			return true;
		}
		return super.isComplete();
	}
	
	private boolean shouldRunWizards() {
		return !_expert_page.isAdvancedSelected();
	}

	protected IWizardPage findNextPage(IWizardPage currentpage) {
		// From the expert page with its toggle checked, returning null leaves no next page, so
		// Finish is the only way forward.
		if (currentpage == _expert_page) {
			// When the advanced toggle is checked, there are no further pages.
			if (!shouldRunWizards()) {
				return null;
			}

		} else if (currentpage == _novice_page) {
			// With the novice toggle unchecked, the search starts from the expert page, so the
			// result is the page after it and the expert page is skipped.
			if (!_novice_page.isAdvancedSelected()) {
				// Skip the expert page unless the advanced toggle is checked.
				currentpage = _expert_page;
			}
		}
		// Otherwise, use the normal function
		return super.findNextPage(currentpage);
	}
	
	public IWizardPage getPreviousPage(IWizardPage page) {
		// In advanced mode, prevent the user from going back to earlier pages.
		if (page == _expert_page && _expert_page.isAdvancedSelected()) {
			return null;
		}
		
		return super.getPreviousPage(page);
	}
	
	private SubWizardOption[] createNoviceOptions(TestcaseSelection selection, FormToolkitCreator toolkit_creator) {
		HTTPTestCase testcase = selection.getRootTestcase();

        // The authentication wizard is built for the root test case and the selection's
        // repository.
        AuthenticationWizard auth = new AuthenticationWizard(toolkit_creator,selection.getRepository(),testcase,_requires_pro);
        BaseWizardOption authopt = new BaseWizardOption(auth, "WizardLaunchPage.authentication.", _requires_pro, //$NON-NLS-1$
				ProRequirementSynchronizer2.Key.ENTIRE_AUTHENTICATION_WIZARD);
        // Authentication is offered but not run unless the user selects it.
        authopt.setDefaultRunState(false);

		RunTaskOption asm_opt = new RunTaskOption(new Asm2Runner(testcase), "WizardLaunchPage.asm.", _requires_pro, ProRequirementSynchronizer2.Key.RUN_ASM); //$NON-NLS-1$

		return new SubWizardOption[] { authopt, asm_opt };
	}

	private SubWizardOption[] createExpertOptions(TestcaseSelection selection, FormToolkitCreator toolkit_creator) {
		HTTPTestCase testcase = selection.getRootTestcase();


		RunTaskOption neterroropt = new RunTaskOption(new NetworkArtifactRemover(testcase), "WizardLaunchPage.neterror.", _requires_pro, ProRequirementSynchronizer2.Key.IGNORE); //$NON-NLS-1$

		// Whether network errors are removed by default follows the global system property.
		neterroropt.setDefaultRunState(SystemProperties.getInstance().isRemoveNetworkErrors());

        GuidedAndAutomaticOption validatorsopt = new GuidedAndAutomaticOption(new ValidationWizard(testcase,toolkit_creator), "WizardLaunchPage.validator.", _requires_pro, ProRequirementSynchronizer2.Key.ENTIRE_VALIDATION_WIZARD);

		return new SubWizardOption[] { neterroropt,validatorsopt };
	}
	
	
	private final FormToolkitCreator _toolkit_creator;

	private final TestcaseSelection _test_selection;
	
	/** Always null. */
	@Deprecated
    private final ProRequirementSynchronizer2 _requires_pro = null;
	
	private final SubWizardOption[] _novice_options;
	private final SubWizardOption[] _expert_options;

	/**
	 * These are null until addPages runs.
	 */
	MultiWizardLaunchPageWithToggle _novice_page;
	MultiWizardLaunchPageWithToggle _expert_page;

	/**
	 * Set in addHostnameConfigurationPages.
	 */
	private HostnamePickerWizardPage _hostname_picker_page;
	private HostnameFilterWizardPage _hostname_filter_page;
}
