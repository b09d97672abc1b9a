/*
 * Runs as an Eclipse background job that applies a load profile's engine assignment configuration
 * and waits until the required engines are ready. An anonymous EngineAssignmentCompletionSequencer
 * supplies two wait steps, one for cloud engine launches and one for engine connections. Each step
 * feeds its pool's progress to the job's monitor and to registered listeners, then turns collected
 * failures into an EngineApplicationException. A launch failure held back while retries remain is
 * rethrown by the connection step. run repeats the whole attempt while retries remain, doubling
 * the delay each time, and maps interruption or cancellation to a cancel status.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.CloudEngineLaunchPool;
import com.webperfcenter.trainer.model.engines.EngineAssignmentCompletionSequencer;
import com.webperfcenter.trainer.model.engines.EngineConfigurationApplicator;
import com.webperfcenter.trainer.model.engines.EngineConnectionPool;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.progress.ConcurrentStepListenerToProgressMonitorAdapter;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.CompoundConcurrentStepProgressListener;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that prepares a load engine pool for execution of
 *  a load test profile.
 */
public class PrepareLoadEnginesJob extends Job
{
  public PrepareLoadEnginesJob( LoadProfile profile )
  {
    super( TextFactory.getText( "PrepareLoadEnginesJob.name",
      new Object[]{ profile.getName() } ) );
    _profile = profile;
  }

  /**
   * Zero means a single attempt; each failed attempt consumes one retry.
   */
  public void setRetryCount( int retries )
  {
    if (retries < 0)
    {
      throw new IllegalArgumentException( Integer.toString( retries ) );
    }
    _retry_count = retries;
  }

  public synchronized void addPrepareLoadEngineListener( PrepareLoadEngineJobListener listener )
  {
    if (listener == null)
    {
      throw new NullPointerException( "listener" );
    }
    // The null check keeps the sequencer's loops over this array from meeting a null listener.
    _listeners = ArrayUtils.addTo( _listeners, listener );
  }

  public synchronized void removePrepareLoadEngineListener( PrepareLoadEngineJobListener listener )
  {
    _listeners = ArrayUtils.removeFrom( _listeners, listener );
  }

  synchronized PrepareLoadEngineJobListener[] getPrepareLoadEngineJobListeners()
  {
    return _listeners;
  }

  /**
   * Tells listeners whether a failure will be retried, and decides whether a launch failure may be
   * deferred.
   */
  boolean hasRetriesRemaining()
  {
    return _retry_count > 0;
  }

  protected IStatus run( IProgressMonitor monitor )
  {
    // Begun with an unknown amount of work, so the monitor shows indeterminate progress.
    monitor.beginTask( TextFactory.getText(
      "PrepareLoadEnginesJob.running" ), IProgressMonitor.UNKNOWN );

    EngineAssignmentCompletionSequencer sequencer =
      new EngineAssignmentCompletionSequencer()
      {
        protected void awaitCloudEngineLaunch( CloudEngineLaunchPool pool )
          throws InterruptedException
        {
          String msg = TextFactory.getText( "PrepareLoadEnginesJob.launching" );
          monitor.subTask( msg );

          // Fans progress out to the monitor adapter and to each detail listener returned by a job
          // listener; a job listener that returns null gets no detail events.
          CompoundConcurrentStepProgressListener listener =
            new CompoundConcurrentStepProgressListener();
          ConcurrentStepListenerToProgressMonitorAdapter adapter =
            new ConcurrentStepListenerToProgressMonitorAdapter( monitor );
          listener.addListener( adapter );
          for (PrepareLoadEngineJobListener joblistener :
            getPrepareLoadEngineJobListeners())
          {
            ConcurrentStepProgressListener  detail_listener = joblistener.
              beginCloudLaunch( msg, pool.getTaskCount(), hasRetriesRemaining() );
            if (detail_listener != null)
            {
              listener.addListener( detail_listener );
            }
          }

          pool.awaitCompletion( listener );
          // Only failures collected by the adapter decide the outcome of this step.
          Collection<Exception> failures = adapter.getFailures();
          if (!failures.isEmpty())
          {
            EngineApplicationException failure =
              new EngineApplicationException(
                TextFactory.getText( "PrepareLoadEnginesJob.failure_launch" ),
                  failures );
            // With retries left, the launch failure is stored rather than thrown, so the
            // connection step below still waits for its pool and then rethrows it.
            if (!hasRetriesRemaining())
            {
              throw failure;
            }
            _supressed_failure = failure;
          }
        }

        protected void awaitEngineConnections( EngineConnectionPool pool )
          throws InterruptedException
        {
          String msg = TextFactory.getText( "PrepareLoadEnginesJob.connecting" );
          monitor.subTask( msg );

          CompoundConcurrentStepProgressListener listener =
            new CompoundConcurrentStepProgressListener();
          ConcurrentStepListenerToProgressMonitorAdapter adapter =
            new ConcurrentStepListenerToProgressMonitorAdapter( monitor );
          listener.addListener( adapter );
          for (PrepareLoadEngineJobListener joblistener :
            getPrepareLoadEngineJobListeners())
          {
            ConcurrentStepProgressListener  detail_listener = joblistener.
              beginEngineConnections( msg, pool.getJobQueue().getPendingTaskCount(),
                hasRetriesRemaining() );
            if (detail_listener != null)
            {
              listener.addListener( detail_listener );
            }
          }

          pool.getJobQueue().awaitCompletion( listener );

          // A held-back launch failure is thrown after the connection wait and takes priority over
          // any connection failures from the same attempt.
          if (_supressed_failure != null)
          {
            EngineApplicationException failure = _supressed_failure;
            _supressed_failure = null;
            throw failure;
          }

          Collection<Exception> failures = adapter.getFailures();
          if (!failures.isEmpty())
          {
            throw new EngineApplicationException(
                TextFactory.getText( "PrepareLoadEnginesJob.failure_connect" ),
                  failures );
          }
        }

        // Belongs to the single sequencer reused by every attempt; it is reset to null whenever it
        // is rethrown.
        private EngineApplicationException _supressed_failure = null;
      };

    IStatus result = null;
    try
    {
      // Doubles after each failed attempt: with three retries the waits are 10 s, 20 s and 40 s,
      // and a fourth failure becomes the job result.
      long retry_delay = 10000L;
      do
      {
        try
        {
          EngineConfigurationApplicator applicator =
            new EngineConfigurationApplicator( _profile );
          applicator.configure( _profile.getEngineAssignmentConfiguration() );
          sequencer.monitorCompletion( applicator );
          // A non-null result ends the retry loop.
          result = Status.OK_STATUS; // the job completed successfully
        }
        catch (EngineApplicationException eae)
        {
          IStatus tempresult = eae.getStatus();
          if (_retry_count > 0)
          {
            // Each retried failure is shown to the user as an error before the delay; the final
            // failure is returned as the job status instead.
            MessageDialogUpdate.openErrorInActiveWindow( null,
              TextFactory.getText( "PrepareLoadEnginesJob.warn_will_retry" ),
                tempresult );
            // Decremented before the next attempt, so hasRetriesRemaining sees the reduced count
            // during that attempt.
            _retry_count--;
            Thread.sleep( retry_delay );
            retry_delay *= 2;
          }
          else
          {
            result = tempresult;
          }
        }
      }
      while (result == null);
      return result;
    }
    catch (InterruptedException ie)
    {
      // Interruption during a wait or the retry delay ends the job as cancelled rather than
      // failed.
      return Status.CANCEL_STATUS;
    }
    catch (CancelledOperationException coe)
    {
      return Status.CANCEL_STATUS;
    }
  }

  /**
   * Unchecked so it can leave the sequencer's overridden methods, which declare only
   * InterruptedException. It carries one ERROR status per collected exception inside a
   * MultiStatus.
   */
  private static class EngineApplicationException extends RuntimeException
  {
    public EngineApplicationException( String message,
      Collection<Exception> exceptions )
    {
      _status = new MultiStatus( "com.dalvinia.wpicore", 0, message, null );
      for (Exception e : exceptions)
      {
        if (e instanceof AmazonClientException)
        {
          // report the underlying service exception rather than the client wrapper
          if (e.getCause() instanceof AmazonServiceException)
          {
            e = (AmazonServiceException)e.getCause();
          }
        }
        // Each child status takes the exception's localized message and keeps the exception itself
        // for details.
        IStatus status = new Status( Status.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e );
        _status.add( status );
      }
    }

    public IStatus getStatus()
    {
      return _status;
    }
    private final MultiStatus _status;
  }

  /**
   * Starts at zero, so without setRetryCount the first failure ends the job.
   */
  private int _retry_count = 0;
  private final LoadProfile _profile;
  /**
   * Starts empty so the listener loops run safely before any listener is added.
   */
  private PrepareLoadEngineJobListener[] _listeners = new PrepareLoadEngineJobListener[0];
}
