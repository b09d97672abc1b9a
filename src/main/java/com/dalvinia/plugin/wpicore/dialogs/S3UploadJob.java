/*
 * Saves a load test result to a local .wpt file, uploads it to S3, builds a report from the result
 * in a sibling folder and uploads that folder, keeping the URL of each upload. The steps run in
 * order on the job's thread, and the local file and folder are deleted after their uploads. A
 * failure to save or to build the report ends the job with CANCEL_STATUS, and the URLs of the
 * steps not reached stay null. Progress listeners turn percent updates into monitor units and pass
 * cancellation on to the running report saver or folder uploader.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.amazonaws.auth.AWSCredentials;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.commandline.S3FileUploader;
import com.dalvinia.commandline.S3FolderUploader;
import com.dalvinia.commandline.TestReportSaver;
import com.dalvinia.commandline.TestResultSaver;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class S3UploadJob extends Job
	{
	public S3UploadJob(Repository repository, LoadtestResult test_result, AWSCredentials credentials, final S3Path s3path)
		{
		super("upload progress");
		_repository = repository;
		_test_result = test_result;
		_credentials = credentials;
		_s3path = s3path;
		}
	
	@Override
	public IStatus run(final IProgressMonitor monitor)
		{
		// The budget allows up to 100 units from each of the two percent-reporting steps plus
		// single units for the other steps.
		monitor.beginTask("Sending test results to the portal", 100 + 100 + 2);
		monitor.subTask("Saving test results");
		// The result file is placed in the directory that holds the repository's source file.
		File saved_result_wpt = WptRepository.generateWptFilepathForTestResult(_repository.getSource().getParentFile(), _test_result);
		final TestResultSaver saver = new TestResultSaver(_repository, _test_result, saved_result_wpt);
		try
			{
			saver.execute();
			}
		catch (IOException e)
			{
			Debug.log.out("S3UploadJob.run() - failed while saving the test results", e);
			return Status.CANCEL_STATUS;
			}
		monitor.worked(1);
		monitor.subTask("Uploading test results");
		// The upload key is the base S3 path with the result file appended.
		S3Path results_path = _s3path.append(saved_result_wpt);
		S3FileUploader result_file_uploader = new S3FileUploader(_credentials, results_path.getBucketName(), results_path.asS3Key(), saved_result_wpt);
		result_file_uploader.execute();
		// The local copy is removed once the upload call returns.
		saved_result_wpt.delete();
		_results_url = results_path.asURL().toExternalForm();
		monitor.worked(1);
		monitor.subTask("Generating test report");
		// The report folder takes the file name up to its first dot, so "result.wpt" would give a
		// folder "result" beside the file.
		String report_folder_name = saved_result_wpt.getName().substring(0, saved_result_wpt.getName().indexOf("."));
		final File report_folder = new File(saved_result_wpt.getParentFile(), report_folder_name);
		final TestReportSaver report_saver = new TestReportSaver(_test_result, report_folder);
		report_saver.setListener(
			new TestReportSaver.Listener()
				{
				@Override
				public void progressUpdate(int percent_done)
					{
					// A unit is added only when the percent rises, so repeated reports of the same
					// percent add nothing; _progress keeps the last percent counted.
					if (percent_done > _progress)
						{
						monitor.worked(1);
						_progress = percent_done;
						}
					// The monitor is checked only inside these callbacks, so cancelling takes
					// effect through the saver's or uploader's own cancel.
					if (monitor.isCanceled()) report_saver.cancel();
					}
				
				private int _progress = 0; // our percent updates might be smaller than 1 percent of our progress monitor, so track how much we've updated the monitor so far
				});
		try
			{
			report_saver.execute();
			}
		catch (Exception e)
			{
			Debug.log.out("S3UploadJob.run() - failed while generating the test report", e);
			return Status.CANCEL_STATUS;
			}
		monitor.worked(1);
		monitor.subTask("Uploading test report");
		S3Path report_path = _s3path.append(report_folder_name);
		final S3FolderUploader report_uploader = new S3FolderUploader(_credentials, report_path.getBucketName(), report_path.asS3Key(), report_folder);
		report_uploader.addListener(
			new S3FolderUploader.Listener()
				{
				@Override
				public void progressUpdate(int percent_done)
					{
					if (percent_done > _progress)
						{
						monitor.worked(1);
						_progress = percent_done;
						}
					if (monitor.isCanceled()) report_uploader.cancel();
					}
				
				private int _progress = 0; // our percent updates might be smaller than 1 percent of our progress monitor, so track how much we've updated the monitor so far
				});
		report_uploader.execute();
		FileUtilities.deleteDirectoryAndContents(report_folder);
		// The report URL points at index.html inside the uploaded report folder.
		_report_url = report_path.append("index.html").asURL().toExternalForm();
		monitor.done();
		return Status.OK_STATUS;
		}
	
	String getResultsUrl()
		{ return _results_url; }
	
	String getReportUrl()
		{ return _report_url; }
	
	private final Repository _repository;
	private final LoadtestResult _test_result;
	private final AWSCredentials _credentials;
	private final S3Path _s3path;
	/**
	 * Both URLs stay null until their upload step has run.
	 */
	private String _results_url = null;
	private String _report_url = null;
	}
