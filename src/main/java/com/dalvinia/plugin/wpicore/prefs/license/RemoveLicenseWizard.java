/*
 * Removes a license through a wizard whose first page offers a toggle between two options. Option
 * 0, the default, leads on to a file-selection page, and finishing there runs a
 * MoveLicenseOperation for the license. Option 1 lets the wizard finish on the first page, where
 * the license's privilege set is destroyed by serial through PrivilegeManager. That destroy step
 * runs inside the container's progress runnable. The page that is current when Finish is pressed
 * decides which of the two actions runs.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public class RemoveLicenseWizard extends Wizard
{
	private ToggleWizardPage _save_choice;
	private FileSelectionPage _export_page;
	final PrivilegeSet _license;

	public RemoveLicenseWizard(final PrivilegeSet license)
	{
		Assert.isNotNull(license);
		_license = license;
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages()
	{
		_save_choice = new ToggleWizardPage("ExportToggleOption", null, ".archive", ".delete");
		// Option 0 is preselected, so by default the wizard heads to the export page rather than
		// straight to removal.
		_save_choice.setSelectedToggleOption(0);
		_save_choice.addSelectionListener(new ButtonUpdateListener(this));
		_save_choice.configureText("RemoveLicenseWizard.save_choice", null, new Object[] { _license.getSerial() }, null, null);
		addPage(_save_choice);
		setWindowTitle(_save_choice.getTitle());

		_export_page = new FileSelectionPage("ExportLicense", null);
		_export_page.configureText("RemoveLicenseWizard.export_page", null, null, null, null);
		_export_page.suggestFileNameInUserHome(_license.getSerial() + ".license");
		addPage(_export_page);

	}

	@Override
	public IWizardPage getNextPage(final IWizardPage page)
	{
		// Returning null from the first page when option 0 is not selected hides the export page,
		// so Next stays unavailable on that path.
		if (page == _save_choice && _save_choice.getSelectedToggleOption() != 0)
			return null;
		else
			return super.getNextPage(page);
	}

	@Override
	public boolean canFinish()
	{
		// On the export page this check always allows Finish; on the first page it allows Finish
		// only for option 1. For example, option 0 on the first page gives false, so the user must
		// go on with Next.
		return getContainer().getCurrentPage() != _save_choice || _save_choice.getSelectedToggleOption() == 1;
	}

	private boolean destroyLicense()
	{
		boolean success = true;
		try
		{
			// The runnable is forked and not cancelable (run(true, false, ...)).
			getContainer().run(true, false, new IRunnableWithProgress()
			{
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask(TextFactory.getText("RemoveLicenseWizard.task_name"), IProgressMonitor.UNKNOWN);
					PrivilegeManager.getInstance().destroyPrivilegeSet(_license.getSerial());
					monitor.done();
				}
			});
		}
		catch (final Exception ex)
		{
			final String msg;
			// Cancellation and other failures get different messages; either one is shown on the
			// current page, and the false result keeps the wizard open.
			if (ex instanceof InterruptedException)
				msg = TextFactory.getText("RemoveLicenseWizard.remove_cancelled");
			else
				msg = TextFactory.getText("RemoveLicenseWizard.remove_failed", new Object[] { ex.getLocalizedMessage() });
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(msg);
			success = false;
		}
		return success;
	}

	@Override
	public boolean performFinish()
	{
		boolean ok = true;
		if (getContainer().getCurrentPage() == _save_choice)
			ok &= destroyLicense();
		else
			ok &= _export_page.runFileOperation(new MoveLicenseOperation(_license)) != null;
		return ok;
	}

}
