/*
 * Navigator action with two modes: resetting all content of an HTTP testcase, or downgrading it to
 * LITE. It is enabled only for exactly one selected, write-enabled testcase, and in downgrade mode
 * only when that testcase reports pro content support. run asks for confirmation in a warning
 * dialog, applies the mode's change, rescans for pro content and requests a refresh. It then opens
 * the configuration wizard for each testcase among the selected resources.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class ResetTestConfiguration extends NavigatorSelectionListenerAction {
	private final Mode _mode;

	public static enum Mode {
		RESET_ALL_CONTENT,
		DOWNGRADE_TO_LITE
	}
	/**
	 * The label serves as both the action text and the confirm button in run's warning dialog.
	 */
	private static String getName(Mode mode){
		switch(mode){
		case RESET_ALL_CONTENT:
			return (TextFactory.getText("Reset_Testcase_Configuration"));
		case DOWNGRADE_TO_LITE:
			return (TextFactory.getText("Downgrade_To_LITE"));
		}
		throw new NullPointerException();
	}
	/**
	 * The selection summary is inserted into the localized warning for the mode.
	 */
	private static String getWarningText(Mode mode, String summary){
		switch(mode){
		case RESET_ALL_CONTENT:
			return (TextFactory.getText("ResetTestConfiguration.reset_warning", new Object [] {summary}));
		case DOWNGRADE_TO_LITE:
			return (TextFactory.getText("ResetTestConfiguration.downgrade_warning", new Object [] {summary}));
		}
		throw new NullPointerException();
	}
	public ResetTestConfiguration(Mode mode) {
		super(getName(mode));
		_mode = mode;
    }

	@Override
	protected boolean updateSelection(final IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		// Don't do reset all content if there's more than one testcase selected; if there's only one,
		// it'll bring up the configurator after
		boolean result = getNavigatorSelection().getSelectedHttpTestcases().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled();
		// The size check leaves one testcase, so in downgrade mode the action is enabled only if
		// that testcase returns true from getProContentSupport.
		if(result && _mode==Mode.DOWNGRADE_TO_LITE){ //only do this for LITE downgrade
			for(HTTPTestCase tc: getNavigatorSelection().getSelectedHttpTestcases()) {
				result &= tc.getProContentSupport();
			}
		}
		return(result);
	}

	@Override
    public void run () {
		// Button 0 carries the mode's name and button 1 is Cancel. The default index of 1 makes
		// Cancel the button chosen by default.
		MessageDialog md = new MessageDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				TextFactory.getText("Warning"),
				null,
				getWarningText(_mode,
					getNavigatorSelection().getSubsetByType(NavigatorTreeElementType.TESTCASE).summarize(true)),
				MessageDialog.WARNING,
				new String[] { getName(_mode), TextFactory.getText("Cancel") },
				1); // cancel is default
		int result = md.open();
		// Any result other than the first button stops before any testcase is changed.
		if (result != 0) {
			return;
		}
		for (HTTPTestCase tc : getNavigatorSelection().getSelectedHttpTestcases()) {
			if (_mode==Mode.RESET_ALL_CONTENT) tc.resetAllContent();
			else if (_mode==Mode.DOWNGRADE_TO_LITE) tc.downgradeToLite();
			tc.scanForProContent();
			// A refresh is requested after each testcase is changed.
			RefreshManager.getInstance().refreshSoon();
		}
		// Only bring up the configuration wizard when exactly one testcase is selected
		if(getNavigatorSelection().getSelectedHttpTestcases().size() != 1) return;
		for (NavigatorResource resource : getNavigatorSelection().getResources()) {
			HTTPTestCase testcase = resource.getTestcase();
			Repository repo = resource.getRepository();
			// Selected resources that are not testcases are skipped.
			if (testcase == null) {
				continue;
			}
			OpenConfigurationWizardAction.createWizard(
					new TestcaseSelection(testcase, repo, Navigator2.ID),
					PlatformUI.getWorkbench().getModalDialogShellProvider()).open();

			// The testcase is scanned for pro content again after the wizard call returns.
			testcase.scanForProContent();
		}
	}

}
