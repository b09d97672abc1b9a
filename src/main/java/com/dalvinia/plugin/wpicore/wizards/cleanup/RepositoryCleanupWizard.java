/*
 * A JFace wizard that can save a backup copy of a repository, lets the user pick entries to remove
 * across two selection pages, and then removes them in a background task. addPages builds a backup
 * page, two item pages whose selectors share one testcase selector, and a final text page;
 * finishing is allowed only on that last page. performFinish builds a RepositoryCleanupRunner,
 * which takes the backup file name and the selected entries when it is constructed, and runs it
 * through the container with a progress monitor. The cleanup runs only if the backup succeeded or
 * was skipped. Errors are shown on the last page, and success registers a garbage-collection
 * listener for the shell's disposal.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RepositoryCleanupWizard extends WpiWizard
{
	public RepositoryCleanupWizard(WptRepository repo, HTTPTestCase testcase, FormToolkitCreator ftc)
	{
		// The repository is required; the testcase is stored as given and handed to the entry
		// sets.
		Assert.isNotNull(repo);

		_repo = repo;
		_testcase = testcase;
		
		// With no toolkit creator supplied, the wizard makes its own for itself; dispose later
		// hands this wizard back to whichever creator is held.
		if (ftc == null)
			ftc = new FormToolkitCreator(this);
		_toolkit_creator = ftc;
		
		// Needed because performFinish runs the cleanup through the container with progress
		// reporting.
		this.setNeedsProgressMonitor(true);
	}
	
	@Override
	public void addPages() 
	{
		//
		// backup page
		//
		_backup_page = new RepositoryBackupPage("BackupPage", null, _repo);
		_backup_page.configureText("RepositoryBackupPage", null, null, null, null);
		addPage(_backup_page);
		
		// This selector is passed to the content, replay and data set entry sets, so their entries
		// can follow its selection.
		final CleanupSelector testcase_selector = new CleanupSelector(new TestcaseCleanupSet(_repo, _testcase));

		// The warning is attached only after super.createControls has built the selector's
		// controls.
		final CleanupSelector response_content_selector = new CleanupSelector(new ContentCleanupEntrySet(testcase_selector, _repo, _testcase))
		{
			@Override
			public void createControls(Composite parent, FormToolkit toolkit)
			{
				super.createControls(parent, toolkit);
				RepositoryCleanupWizard.attachContentCleanupWarning(this);
			}
		};

		// cleanup entries, split over two pages
		final CleanupSelector[] cleanup_selectors_1 = new CleanupSelector[] {
			testcase_selector,
			response_content_selector,
			new CleanupSelector(new TestResultCleanupEntrySet(_repo)),
		};
		
		// The second page holds the replay and data set selectors.
		final CleanupSelector[] cleanup_selectors_2 = new CleanupSelector[] {
			new CleanupSelector(new ReplayCleanupEntrySet(testcase_selector, _repo, _testcase)),
			new CleanupSelector(new DataSetCleanupEntrySet(testcase_selector, _repo)),
		};
		
		_cleanup_page_1 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, cleanup_selectors_1);
		_cleanup_page_2 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, cleanup_selectors_2);
		
		addPage(_cleanup_page_1);
		addPage(_cleanup_page_2);
		
		_last_page = new PlainTextWizardPage("RepositoryStartCleanupPage", _toolkit_creator);
		// The repository's file path is passed as the argument for the page text.
		_last_page.configureText("RepositoryStartCleanupPage", null, null, new Object[] { _repo.getFilePath() }, null);
		
		addPage(_last_page);
	}
	
	/**
	 * Shows a warning on the first non-empty selection of content entries: choosing Cancel resets
	 * the selector, and choosing OK removes the listener so the warning does not appear again.
	 */
	private static void attachContentCleanupWarning(final CleanupSelector content_selector)
	{
		final SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				List items = (List)evt.widget;
				
				// Events that leave nothing selected are ignored, so deselecting never triggers
				// the warning.
				if (items.getSelectionCount() <= 0)
					return;
				
				// The final argument 1 makes Cancel the default button.
				int button = new MessageDialog(items.getShell(), TextFactory.getText("RepositoryCleanupItemsPage.content_warning_title"), null, TextFactory.getText("RepositoryCleanupItemsPage.content_warning_message"), MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1).open();

				// Index 1 is the Cancel label in the button array above.
				if (button == 1)
					content_selector.reset();
				else
					items.removeSelectionListener(this);
			}
		};
		
		content_selector.addSelectionListener(listener);
	}


	////////////////// DELAYED EXECUTION
	
	/**
	 * Runner class to take care of the ugliness of running the task inside of a wizard.
	 */
	private class RepositoryCleanupRunner implements IRunnableWithProgress
	{
		/**
		 * Runs on the calling thread inside performFinish, before the task is forked, so run
		 * itself reads no page state.
		 */
		RepositoryCleanupRunner()
		{
			final IWizardContainer container = RepositoryCleanupWizard.this.getContainer();
			
			IShellProvider sheller;
			
			// The container is used directly as the shell provider when it is one; otherwise its
			// current shell is wrapped in a fixed provider.
			if (container instanceof IShellProvider)
				sheller = (IShellProvider)container;
			else
				sheller = new SameShellProvider(container.getShell());
			
			
			_detail_dialog_sheller = sheller;
			_entries = new ArrayList<CleanupEntry>();
			
			_entries.addAll(_cleanup_page_1.getSelectedEntries());
			_entries.addAll(_cleanup_page_2.getSelectedEntries());
		}
		
		public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
		{
			monitor.beginTask(TextFactory.getText("RepositoryCleanupWizard.task"), IProgressMonitor.UNKNOWN);
			
			// A failed backup skips the cleanup, so nothing is removed without the requested
			// backup.
			boolean success = performBackup(monitor);
			
			if (success)
				performCleanup(monitor);
			
			monitor.done();
		}

		/**
		 * Returns true at once when no backup file name was given; otherwise saves the whole
		 * repository to that file and returns false if the save reports an error.
		 */
		private boolean performBackup(final IProgressMonitor monitor) throws InterruptedException
		{
			// not backing up, continue without
			if (_backup_filename == null)
				return true;

			monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.saving"));
			
			RepositorySaveOperation saveop = RepositorySaveOperation.createSaveOperation(_repo, new File(_backup_filename), null, null);

			DetailedError error = CoreRepoSaveManager.saveAndCatchSerious(_detail_dialog_sheller, saveop);

			if (error != null)
			{
				// Kept for performFinish, which reads it through getErrorMessage after the
				// container run returns; the field is volatile because it is written on the worker
				// thread.
				_error_message = error.getDescription();
			}
			else
			{
				monitor.worked(1);
			}
			
			return error == null;
		}
		
		private void performCleanup(final IProgressMonitor monitor)
		{
			monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.cleaning"));
			
			for (CleanupEntry entry : _entries)
				entry.remove();
			
			monitor.worked(1);
		}
		
		public String getErrorMessage()
		{
			return _error_message;
		}

		private final IShellProvider _detail_dialog_sheller;
		/**
		 * This initializer runs as the runner is constructed, so it captures the backup page's
		 * file name at finish time.
		 */
		private final String _backup_filename = _backup_page.getFileName();
		private final java.util.List<CleanupEntry> _entries;
		private volatile String _error_message = null;
	}
	
	////////////////// OVERRIDES

	@Override
	public boolean canFinish() 
	{
		// Finishing is only possible once the user has reached the start-cleanup page.
		return getContainer().getCurrentPage() == _last_page;
	}
	
	@Override
	public boolean performFinish() 
	{
		_last_page.setMessage(TextFactory.getText("RepositoryCleanupWizard.running"), IMessageProvider.INFORMATION);
		String error_message = null;
		
		try 
		{
			RepositoryCleanupRunner runner = new RepositoryCleanupRunner();
			// The runner is forked into a separate thread and can be cancelled.
			getContainer().run(true, true, runner);
			// Null unless the backup save reported an error.
			error_message = runner.getErrorMessage();
		} 
		catch (InterruptedException ie)
		{
			Debug.log.out("RepositoryCleanupWizard.performFinish()", ie);
			// Cancellation and failures inside the runner become the same failure text, carrying
			// the exception message.
			error_message = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] { ie.getMessage() });
		} 
		catch (InvocationTargetException ite) 
		{
			Debug.log.out("RepositoryCleanupWizard.performFinish()", ite);
			error_message = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] { ite.getMessage() });
		}
		
		if (error_message != null)
		{
			// Showing the error and returning false keeps the wizard open.
			_last_page.setErrorMessage(error_message);
		}
		else
		{
			// collect garbage once the wizard's shell is disposed
			getContainer().getShell().addDisposeListener(GarbageCollectionResponse.INSTANCE);
		}
		
		// True closes the wizard only when no error message was set.
		return error_message == null;
	}

	@Override
	public void dispose()
	{
		// The held creator is always non-null after construction, so this check cannot skip
		// disposal.
		if (_toolkit_creator != null)
			_toolkit_creator.dispose(this);
		
		super.dispose();
	}

	//////////////////// MEMBERS

	
	final WptRepository _repo;
	private final HTTPTestCase _testcase;
	private PlainTextWizardPage _last_page;
	private final FormToolkitCreator _toolkit_creator;

	/**
	 * Package-visible so the inner runner can read their selections.
	 */
	RepositoryCleanupItemsPage _cleanup_page_1;
	RepositoryCleanupItemsPage _cleanup_page_2;
	RepositoryBackupPage _backup_page;
}
