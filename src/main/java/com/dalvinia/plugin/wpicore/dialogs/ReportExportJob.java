/*
 * Runs a report export as an Eclipse job in small steps and reports the outcome to the user. run
 * picks a folder exporter or an archive exporter from the destination, calls doWork until no work
 * remains, and maps the exporter's fraction done onto a 1000-unit progress scale. It stops on
 * cancel or at the first exception, then always closes the exporter. Failure text is kept in
 * _failure_message, which the completion action reads to show a success or error dialog, either at
 * once when the job ran in a progress dialog or later from the progress view.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.builder.ReportArchiveExporter;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

public class ReportExportJob extends Job
	{
	public ReportExportJob(ReportExportConfig config, Shell shell)
		{
		super(TextFactory.getText("Report_Export_Progress"));
		_config = config;
		_shell = shell;
		}
	
	@Override
	public IStatus run(IProgressMonitor monitor)
		{
		ReportExporter exporter;
		// The dialog creates folder destinations before scheduling, so an existing directory means
		// a folder export; a zip path is a file and goes to the archive exporter.
		if (_config._destination.isDirectory())
				{
				exporter = new ReportExporter(_config);
				}
			else
				{
				exporter = new ReportArchiveExporter(_config, SystemProperties.getInstance().isPrecompiledReportExportEnabled());
				}
		long start_time = System.nanoTime();
		final int WORK_MAX = 1000;
		int work_reported = 0;
		monitor.beginTask(TextFactory.getText("Writing_files..."), WORK_MAX);
		while (exporter.hasMoreWork())
			{
			if (monitor.isCanceled())
				{
				try
					{
					exporter.close();
					}
				catch (IOException e)
					{
					Debug.log.out("ReportExportDialog.run() - ", e);
					}
				return Status.CANCEL_STATUS;
				}
			try
				{
				String task_name = exporter.doWork();
				if (task_name != null)
					{
					monitor.subTask(task_name);
					// At most one unit is added per doWork call, so after a large jump the monitor
					// catches up over later calls; for example, 400 of 1000 done against 120
					// reported adds one unit now, giving 121.
					if ((((double)exporter.workDone()) / exporter.workToDo()) * WORK_MAX > work_reported)
						{
						work_reported++;
						monitor.worked(1);
						}
					}
				}
			catch (Exception e)
				{
				_failure_message = TextFactory.getText("ReportExportJob.failure_detail", new Object[]{e.getMessage()});
				Debug.log.out("ReportExportDialog.run() - ", e);
				// Breaking out of the loop still reaches the close below, so a failed export is
				// closed too.
				break;
				}
			}
		try
			{
			exporter.close();
			}
		catch (IOException e)
			{
			// A close error is recorded only when no earlier failure was, so the first error's
			// text is the one shown.
			if (_failure_message == null) _failure_message = TextFactory.getText("ReportExportJob.failure_detail", new Object[]{e.getMessage()});
			Debug.log.out("ReportExportDialog.run() - ", e);
			}
		monitor.done();
		long total_time = System.nanoTime() - start_time;
		if (DEBUG_TIMING)
			Debug.log.out("Report Export took " + TimeUnit.NANOSECONDS.toSeconds(total_time) + " seconds");
		// A job sent to the background instead stays in the progress view with an action the user
		// can run to see the outcome.
		if (isModal(this)) // if the user chose to not display in the background, display the results
			{
			showResults();
			}
		else
			{
			setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			setProperty(IProgressConstants.ACTION_PROPERTY, getCompletionAction());
			}
		if (_failure_message == null) return Status.OK_STATUS;
		// A failed export also ends with CANCEL_STATUS; its text reaches the user only through the
		// completion action.
		return Status.CANCEL_STATUS;
		}
	
	protected Action getCompletionAction()
		{
		return new Action(TextFactory.getText("Show_Report_Export_Results"))
			{
			@Override
			public void run()
				{
				if (_failure_message == null)
					{
					MessageDialog.openInformation(_shell,
							TextFactory.getText("ReportExportJob.success"),
							TextFactory.getText("ReportExportJob.success_detail", new Object[]{_config._destination.getAbsolutePath()}));
					}
				else
					{
					MessageDialog.openError(_shell,
							TextFactory.getText("ReportExportJob.failure"),
							_failure_message);
					}
				}
			};
		}
	
	public boolean isModal(Job job)
		{
		Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
	    if (isModal == null)
	      return false;
	    return (isModal).booleanValue();
		}
	
	protected void showResults()
		{
		// run executes off the UI thread, so the result dialog is opened on the display thread
		// through asyncExec.
		Display.getDefault().asyncExec(new Runnable()
			{
			@Override
			public void run()
				{
				getCompletionAction().run();
				}
			});
		}
	
	private ReportExportConfig _config;
	private Shell _shell;
	private String _failure_message = null;
	/**
	 * Read once, when the class loads.
	 */
	public static boolean DEBUG_TIMING = DebugProperties.getDebugState("ReportExportJob.timing");
	}
