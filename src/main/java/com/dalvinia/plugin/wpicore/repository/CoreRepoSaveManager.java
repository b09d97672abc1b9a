package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorCloseDialog;
import com.dalvinia.plugin.wpicore.status.FileSaveStatusActivator;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.CloseRepositoryOperation;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveManager;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation specifics – resolves system IO and messaging
 * issues and provides appropriate interface for current
 * abstract implementation (workspace + error handling).
 */
public class CoreRepoSaveManager extends RepositorySaveManager {
	
	/**
	 * The save strategy depends on whether a file save status view is listening. If one is, saves
	 * run on a dedicated "Repository Saver" thread. Otherwise they run under a busy cursor,
	 * started later from the UI thread, so the returned saver has not begun yet on that path.
	 */
	@Override
	protected ScheduledRepositorySaver initializeSaver() {
		IShellProvider sheller = new SameShellProvider(getActiveShell());
		ScheduledRepositorySaver saver;
		
		if(_status_views_registered > 0) {
			saver = new SaverWithErrorDialog(sheller);
			Thread t = new Thread(saver,"Repository Saver");
			t.start();
		} else {
			WorkbenchSaverWithErrorDialog wsaver = new WorkbenchSaverWithErrorDialog(sheller);
			/*
			 * we're not executing this synchronously as it may produce a dialog,
			 * these should be fired from a consistent thread (in this case, it is
			 * the UI thread).
			 */
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					IWorkbench workbench = PlatformUI.getWorkbench();
					try {
						// busyCursorWhile forks the saver and blocks this UI runnable until it
						// finishes. A cancel shows an information dialog, and any other failure is
						// unwrapped and rethrown.
						workbench.getProgressService().busyCursorWhile(wsaver);
					} catch (InterruptedException ie) {
						handleCancelation(workbench.getActiveWorkbenchWindow().getShell());
					} catch (InvocationTargetException ite) {
						rethrowUnexpected(ite);
					}
				}
				
			});
			saver = wsaver;
		}
		return saver;
	}

	@Override
	protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> repos) {
		// The fork is true and cancelable is false. The progress dialog also serves as the shell
		// provider, so save error dialogs are parented to it while the close is in progress.
		Shell s = getActiveShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(s);
		WorkbenchSaverWithErrorDialog saver = new WorkbenchSaverWithErrorDialog(dialog,repos);
		try {
			dialog.run(true, false, saver);
		} catch(InterruptedException ie) {
			handleCancelation(s);
		} catch (InvocationTargetException ite) {
			rethrowUnexpected(ite);
		}
	}
	
	void handleCancelation(Shell s) {
		MessageDialog.openInformation(s, TextFactory.getText("CoreRepoSaveManager.canceled_title"), 
									TextFactory.getText("CoreRepoSaveManager.canceled_message"));
	}

	/**
	 * Errors and runtime exceptions are rethrown as they are. A checked cause is wrapped together
	 * with the InvocationTargetException, so the original stack stays visible.
	 */
	static void rethrowUnexpected(InvocationTargetException ite) {
		Throwable cause = ite.getCause();
		if(cause instanceof Error)
			throw (Error)cause;
		else if(cause instanceof RuntimeException)
			throw (RuntimeException)cause;
		else
			throw new RuntimeException(ite);
	}
	
	@Override
	public void addSaveListener(RepositorySaveListener listener) {
		super.addSaveListener(listener);
		// Only FileSaveStatusActivator listeners are counted. Each add must be paired with a
		// remove, or the choice of save thread in initializeSaver stays skewed.
		if(listener instanceof FileSaveStatusActivator)
			_status_views_registered++;
	}

	@Override
	public void removeSaveListener(RepositorySaveListener listener) {
		super.removeSaveListener(listener);
		if(listener instanceof FileSaveStatusActivator)
			_status_views_registered--;
	}

	/**
	 * Implementation detail needed for dialog operations.
	 * 
	 * @return shell of the active workbench window; after the last window has closed, the
	 *         display's active shell or null
	 */
	private static Shell getActiveShell() {
		return ActiveWindowShellProvider.INSTANCE.getShell();
	}
	
    /**
     * Returns null when the user cancels the dialog. Otherwise it returns the chosen path.
     */
    static File selectSaveAsTarget(IShellProvider sheller,Repository repo) {
		FileDialog file_selector = new FileDialog(sheller.getShell(),SWT.SAVE);
		file_selector.setText(TextFactory.getText("CoreRepoSaveManager.saveas"));
		file_selector.setFilterExtensions(new String[] {"*.wpt"});
		// suggest the old name for .wpt repositories that are newly saved ...
		File result = repo.getSource();
		if(result != null)
			file_selector.setFileName(result.getAbsolutePath());
		// This is cleared so that a canceled dialog yields null instead of the repository's
		// current source.
		result = null;
		String path = file_selector.open();
		if (path != null)
			result = new File(path);
		return result;
    }
	
	/**
	 * Centralizes error notification ...
	 * 
	 * @param sheller 
	 * @param saver
	 * @param long_msg_key
	 * @param cause
	 * @param solution_count
	 */
	private static DetailedError notifySaveError(IShellProvider sheller,RepositorySaveOperation saver,String long_msg_key,
												 Throwable cause,int solution_count) {
		// Solution texts are keyed 1..solution_count and stored at index count-1. For example, a
		// count of 2 fills [0] from "<key>_solution_1" and [1] from "<key>_solution_2". A count of
		// 0 or less leaves solutions null. The cause must not be null, since its message is read.
		Assert.isNotNull(sheller);
		String[] solutions = null;
		if(solution_count > 0) {
			solutions = new String[solution_count];
			do {
				solutions[solution_count-1] = TextFactory.getText("CoreRepoSaveManager." + long_msg_key + "_solution_" + solution_count);
			} while (--solution_count > 0);
		}
		
		final DetailedError de = new DetailedError(TextFactory.getText("CoreRepoSaveManager.err_dialog_title"),
					  						 TextFactory.getText("CoreRepoSaveManager.err_short_description"),
					  						 TextFactory.getText("CoreRepoSaveManager.err_long_description",saver.getDestination()),
					  						 TextFactory.getText("CoreRepoSaveManager." + long_msg_key, cause.getLocalizedMessage()),
					  						 solutions );

		// syncExec blocks the calling save thread until the user dismisses the error dialog.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				new DetailedErrorDialog(sheller.getShell(), de).open();
			}
		});
		return de;
	}
	

	
	/**
	 * Implementation detail for handling exceptions in
	 * closing (saving) WPT repos .
	 * 
	 * @param ex
	 */
	private static boolean notifyIOExceptionOnClose(final IShellProvider sheller,final RepositorySaveOperation saver,final IOException ex) {
		// The AtomicReference carries the user's choice out of the UI runnable. syncExec
		// guarantees it is set before it is read below.
		final AtomicReference<File> retry_file = new AtomicReference<File>();
		final Repository repo = saver.getRepository();
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				NavigatorCloseDialog closer = new NavigatorCloseDialog(sheller.getShell(),repo);
				closer.setErrorDetail(ex.getLocalizedMessage());
				closer.setBlockOnOpen(true);
				closer.open();
				if(closer.isSaveRequested())
					retry_file.set(selectSaveAsTarget(sheller,repo));
			}
		});
		
		// A retry happens only when the user asked to save and picked a file. The destination is
		// changed before the save is repeated.
		File retarget = retry_file.get();
		boolean retry = retarget != null;
		if(retry)
			saver.setDestination(retarget);
		return retry;
	}
	
	/**
	 * Saves given repo -- catches serious errors and
	 * notifies the user of possible solutions.  The
	 * return value, if not null, indicates a serious
	 * error (given error should be logged), other-
	 * wise (if null), save operation was successful.
	 * 
	 * @param sheller to provide a shell for the duration of this call
	 * 
	 * @param saver (encaplsulates all distinct of the save operation)
	 * 
	 * @return null if the save operation was successful (else indicates throwable and save failure);
	 * 
	 * @throws InterruptedException if the thread is interrupted (canceled) during save
	 * operation
	 */
	public static DetailedError saveAndCatchSerious(IShellProvider sheller,RepositorySaveOperation saver) throws InterruptedException {
		// The loop repeats only for an IO failure during a close-save where the user chose a new
		// target. Every other outcome runs once.
		Assert.isNotNull(sheller);

		boolean retry;
		DetailedError error;
		do {
			retry = false;
			error = null;
			try {
				saver.performSave();
			} catch (InterruptedIOException iie) {
				throw new InterruptedException(iie.getMessage());
			} catch (IOException ioe) {
				if(saver.getSaveCompletionOperation() instanceof CloseRepositoryOperation) {
					retry = notifyIOExceptionOnClose(sheller,saver,ioe);
					// without a retry the save failed: the close does not go ahead (Cancel keeps the repository open)
					if(!retry)
						error = new DetailedError(ioe.getLocalizedMessage());
				} else
					error = notifySaveError(sheller,saver, "err_io", ioe, 1);
			} catch (ConcurrentModificationException cme) {
				error = notifySaveError(sheller,saver, "err_concurrent", cme, 2);
			} catch (OutOfMemoryError oome) {
				error = notifySaveError(sheller,saver, "err_nomem", oome, 1);
			} catch (ThreadDeath death) { // push up to terminate the thread ...
				throw death;
			} catch (Throwable t) {
				error = notifySaveError(sheller,saver,"err_unknown",t,0);
			}
		} while (retry);
		return error;
	}
	
	/**
	 * Core responsibility is to provide a suitable shell for error
	 * dialog rendering.
	 */
	class SaverWithErrorDialog extends ScheduledRepositorySaver {
		final IShellProvider _error_dialog_shell_source;
		
		public SaverWithErrorDialog(IShellProvider sheller,ConcurrentLinkedQueue<RepositorySaveOperation> op_q) {
			super(op_q);
			_error_dialog_shell_source = sheller;
		}
		
		public SaverWithErrorDialog(IShellProvider sheller){
			this(sheller,new ConcurrentLinkedQueue<RepositorySaveOperation>());
		}

		@Override
		protected void saveAndUpdateStatus(final RepositorySaveOperation saver) throws InterruptedException {
			// Listeners are notified only on success, and asynchronously on the UI thread. A
			// garbage collection is requested only after the last pending save.
			DetailedError error = saveAndCatchSerious(_error_dialog_shell_source,saver);
			if(error == null) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						saver.notifyRepositorySaved();
					}
				});
				// once no more saves are pending, request a garbage collection
				if(_pending_save_operations.isEmpty())
					display.asyncExec(GarbageCollectionResponse.INSTANCE);
			}
		}
	}
	
	/**
	 * Interfaces a swt workbench with our basic saver ...
	 */
	class WorkbenchSaverWithErrorDialog extends SaverWithErrorDialog implements IRunnableWithProgress {
		
		public WorkbenchSaverWithErrorDialog(IShellProvider sheller,ConcurrentLinkedQueue<RepositorySaveOperation> op_q) {
			super(sheller,op_q);
		}
		
		public WorkbenchSaverWithErrorDialog(IShellProvider sheller) {
			super(sheller);
		}
		
		@Override
		public void run(IProgressMonitor monitor) {
			// With 0 or 1 pending operations the progress is indeterminate, since there is no
			// meaningful count to step through.
			int worktodo = _pending_save_operations.size();
			if(worktodo <= 1)
				worktodo = IProgressMonitor.UNKNOWN;
			monitor.beginTask(TextFactory.getText("CoreRepoSaveManager.task_name"), worktodo);
			monitor.subTask(TextFactory.getText("CoreRepoSaveManager.task_starting"));
			RepositorySaveListener adapter = new SaveProgressMonitorAdapter(monitor);
			// The adapter is removed in the finally block, so it never outlives this monitor, even
			// when run() throws.
			addSaveListener(adapter);
			try {
				run();
			} finally {
				removeSaveListener(adapter);
			}
			monitor.done();
		}
	}

	/**
	 * Shell not sacred to this class (unlike other methods in the manager), so one is
	 * provided in the interface by the caller.
	 * 
	 * @param sheller (dialog provider)
	 * 
	 * @param repo Target for the invocation (must not be null);
	 * 
	 */
	public static void openRepositorySaveAs(IShellProvider sheller,WptRepository repo) {
		File destination = selectSaveAsTarget(sheller,repo);
		// A null destination means the dialog was canceled, so nothing is saved.
		if(destination == null)
			return;
		RepositoryManager.getInstance().saveWptRepository(repo, destination);
	}
	
	/**
	 * Maintained internally to determine whether an asynchronous save should be performed on a worker
	 * thread (when file save status views are open) or within the main thread (indirectly).
	 * 
	 * As soon as the user opens a status view, saves immediately go to an asynchronous save.
	 */
	private volatile int _status_views_registered = 0;
}
