/*
 * Runs a background job that copies a URL's content into a stream the subclass opens, and reports
 * failures as error statuses instead of throwing. run wraps download with progress reporting and
 * calls cleanupFromError whenever the result is not OK. Subclasses supply openDestinationOutput
 * and may hook downloadCompleted and cleanupFromError.
 */
package com.dalvinia.plugin.wpicore.workbench.jobs;

import com.webperfcenter.net.HttpFileDownloader;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.Assert;

public abstract class UrlDownloadJob extends Job
{
  /**
   * Set once in the constructor and used for the job name, the progress subtask and the download
   * itself.
   */
  protected final URL _source;


  public UrlDownloadJob(URL source) {
    super(TextFactory.getText("URLDownloadJob.job_name", new Object[]{ source }));
    Assert.isNotNull(source);
    _source = source;
  }


  protected abstract OutputStream openDestinationOutput() throws IOException;


  protected IStatus download() {
    OutputStream outstream;
    try {
      outstream = openDestinationOutput();
    } catch (IOException e) {
      // If the destination cannot be opened, nothing is fetched and the transfer error status
      // carries the IOException.
      return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("URLDownloadJob.err_transfer"), e);
    }

    HttpFileDownloader downloader = new HttpFileDownloader(_source, outstream);
    try {
      downloader.download();

      try {
        // An IOException from this hook is only logged, and the job still returns OK because the
        // data was already transferred.
        downloadCompleted();
      } catch (IOException e) {
        Debug.log.out("UrlDownloadJob.download()", e); //$NON-NLS-1$
      }

      return Status.OK_STATUS;
    } catch (IOException e) {
      // With no connection, the request never got a response, so the generic transfer error is
      // used. Otherwise the message names the connection and the server's response message and
      // attaches no exception.
      if (downloader.getConnection() == null)
        return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("URLDownloadJob.err_transfer"), e);
      else
        return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("URLDownloadJob.wrong_response", new Object[]{ downloader.getConnection(), downloader.getResponseMessage() }), null);
    }
  }


  protected void cleanupFromError(IStatus result) {
    // does nothing by default; subclasses may override
  }


  protected void downloadCompleted() throws IOException {
    // does nothing by default; subclasses may override
  }


  @Override
  protected IStatus run(IProgressMonitor monitor) {
    // The total work is unknown, so the monitor shows indeterminate progress with the URL as the
    // subtask.
    monitor.beginTask(TextFactory.getText("URLDownloadJob.task_name"), IProgressMonitor.UNKNOWN);
    monitor.subTask(_source.toExternalForm());

    IStatus result = download();

    if (!result.isOK())
      cleanupFromError(result);

    monitor.done();

    return result;
  }
}
