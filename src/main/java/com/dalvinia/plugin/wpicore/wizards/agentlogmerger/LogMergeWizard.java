/*
 * Builds a two-page wizard from an intro text page and a log selection page, which is filled from
 * the merger's source set the first time it is shown. On finish, the work runs through the
 * container's forked, cancelable progress runnable. It merges each selected log, then deletes the
 * files listed per agent configuration in _logs_to_remove. A failure or a cancellation becomes an
 * error message on the current page and keeps the wizard open.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NotBoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Presents the user with the option of merging logs retrieved from remote system 
 * monitors and deleting them from the remote systems.
 */
public class LogMergeWizard extends WpiWizard {

	/**
	 * The merger is kept so the selection page can read its _sources. A progress monitor is
	 * requested because performFinish reports progress through the container.
	 */
	public LogMergeWizard(final AgentLogMerger alm) {
		_log_merger = alm;
		setNeedsProgressMonitor(true);
	}


	/**
	 * Create the selection pages.
	 */
	@Override
	public void addPages() {
		_intro_page = new PlainTextWizardPage("LogMerger.intro", null) ;//$NON-NLS-1$
		_intro_page.configureText("LogMergeWizard.intro", null, null, null, null); //$NON-NLS-1$

		addPage(_intro_page);

		_selection_page = new LogSelectionPage();
		// Stays incomplete until the page-changed listener in setContainer has filled it with
		// merge operations.
		_selection_page.setPageComplete(false);
		addPage(_selection_page);
	}


	@Override
	public void setContainer(IWizardContainer con) {
		// The superclass call comes first so getContainer is set before the listener is
		// registered.
		super.setContainer(con);

		/*
		 * Fill in the merge list the first time the user reaches the
		 * select-logs-to-merge page, then stop listening.
		 */
		if (con instanceof IPageChangeProvider) {
			((IPageChangeProvider)con)
				.addPageChangedListener(
                        new IPageChangedListener() {
							@Override
							public void pageChanged(PageChangedEvent evt) {
								// Other page changes are ignored, so the listener stays registered
								// until the selection page is actually reached.
								if (evt.getSelectedPage() != _selection_page) return;

		                   		// This takes a snapshot at that moment, so logs discovered after
		                   		// the page is first shown do not appear in it.
		                   		_selection_page.setSources(
			                        		_log_merger._sources.getAvailableMergeOperations()
		                        		);
			                    _selection_page.setPageComplete(true);
			                    
			                    // Removing the listener makes the fill happen once, so going back
			                    // and forward again keeps the first list and any user selections.
			                    evt
				                    .getPageChangeProvider()
					                    .removePageChangedListener(this);
							}
                        }
                    );
		}
	}
	
	
	@Override
	public boolean performFinish() {
		// The current page shows the progress message, and it later receives the error message or
		// null.
		final WizardPage currentpage = (WizardPage)getContainer().getCurrentPage();
		currentpage.setMessage(
			TextFactory.getText("LogMergeWizard.in_progress"), //$NON-NLS-1$
			WizardPage.INFORMATION
		);

		String error_message = null;
		try {
			// The selection is read on the UI thread before the forked runnable starts and is
			// captured by it.
			final Collection<MergableLog> logs_to_merge = _selection_page.getLogsToMerge();

			// The first flag forks the work off the UI thread, and the second makes it cancelable.
			getContainer()
				.run(
					true,
					true,
					new IRunnableWithProgress() {

						// There is one unit per agent source of each selected log, matching
						// merge's monitor.worked(1) per source, plus one per configuration in
						// _logs_to_remove. For example, logs with 1 and 2 sources and one removal
						// entry give 4 units. A total of exactly 1 is reported as indeterminate.
						private int getWorkToDo() {
							int downloads = 0;
							for (MergableLog log : logs_to_merge)
								downloads += log._sources.size();
							downloads += _logs_to_remove.size();

							if (downloads == 1) {
								// a single unit of work is shown as indeterminate progress
								downloads = IProgressMonitor.UNKNOWN;
							}

							return downloads;
						}


						@Override
						public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
							monitor.beginTask(
								TextFactory.getText("LogMergeWizard.task_name"), //$NON-NLS-1$
								getWorkToDo()
							);

							try {
								mergeLogs(monitor);
								// Discarding runs only after every merge has succeeded, because an
								// exception from mergeLogs skips it.
								discardLogs(monitor);
							} catch (final IOException ie) {
								// IRunnableWithProgress allows only these two checked exceptions,
								// so I/O and RMI failures are wrapped and reported by
								// performFinish below.
								throw new InvocationTargetException(ie);
							} catch (final NotBoundException nbe) {
								throw new InvocationTargetException(nbe);
							}

							monitor.done();
						}


						private void mergeLogs(IProgressMonitor monitor)
						throws IOException, NotBoundException {

							for (MergableLog log : logs_to_merge)
								log.merge(monitor);
						}


						private void discardLogs(IProgressMonitor monitor)
						throws IOException, NotBoundException {
							final Iterator<Map.Entry<RemoteAgentServerMonitorConfiguration,Set<IFilePath>>>
								iter
									= _logs_to_remove
										.entrySet().iterator();

							while (iter.hasNext()) {
								final Map.Entry<RemoteAgentServerMonitorConfiguration,Set<IFilePath>>
									me = iter.next();

								final RemoteAgentServerMonitorConfiguration
									config = me.getKey();
								monitor.subTask(config.getHost());

								config
									.getApplicationControl()
										.deleteFiles(me.getValue());
								// Each entry is removed only after its deleteFiles call returns,
								// so after a failure the map still holds the configurations not
								// yet processed.
								iter.remove();

								monitor.worked(1);
							}
						}

					}
				);
		} catch (InvocationTargetException ite) {
			Debug.log.out(
				"LogMergeWizard - error merging selected logs from agents", //$NON-NLS-1$
				ite
			);

			// The message uses the cause's localized text, which is why MergableLog.merge supplies
			// a message for I/O errors that lack one.
			error_message
				= TextFactory
					.getText(
						"LogMergeWizard.failed",  //$NON-NLS-1$
						new Object[] {
							ite.getCause().getLocalizedMessage()
						}
					);
		} catch (InterruptedException ie) {
			error_message
				= TextFactory
					.getText("LogMergeWizard.cancelled"); //$NON-NLS-1$
		}

		currentpage.setErrorMessage(error_message);

		// Returning false leaves the wizard open with the error shown. Returning true closes it.
		return error_message == null;
	}


	private PlainTextWizardPage						_intro_page;

	LogSelectionPage 								_selection_page;

	final AgentLogMerger							_log_merger;

	/**
	 * The map is synchronized because discardLogs iterates it and removes from it on the forked
	 * thread.
	 */
	final Map<RemoteAgentServerMonitorConfiguration,Set<IFilePath>>
													_logs_to_remove
														= Collections
															.synchronizedMap(
																new HashMap<RemoteAgentServerMonitorConfiguration,Set<IFilePath>>()
															);

}
