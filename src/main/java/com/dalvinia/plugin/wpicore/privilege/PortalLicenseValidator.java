/*
 * Checks installed license privilege sets against a portal service on one low-priority daemon
 * thread. `scheduleBackgroundValidation` skips deactivated, obsolete and expired sets and queues
 * one `ValidationTask` for each remaining set, either at once or after a delay. Each task loads
 * the license file bytes and sends them over a shared unauthenticated connection that is created
 * on first use. It then marks the set VALID or INVALID and cancels its privileges when it is
 * INVALID. On any exception the task reschedules itself after the configured revalidation delay,
 * unless the set has a detected conflict and still needs activation; in that case it cancels and
 * destroys the set.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.ValidationResult;
import com.dalvinia.plugin.wpicore.portal.PortalClientFactory;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.privilege.LicenseValidator2;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.ValidationStatus;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PortalLicenseValidator implements LicenseValidator2
	{

	public PortalLicenseValidator()
		{
		Debug.log.out("Initializing PortalLicenseValidator");

		// A daemon thread does not keep the JVM alive at exit, and priority 2 is just above
		// `Thread.MIN_PRIORITY` (1).
		SimpleThreadFactory stf = new SimpleThreadFactory();
		stf.setDaemon(Boolean.TRUE);
		stf.setPriority(2);
		stf.setThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup());
		stf.setThreadNamePrefix("PLV ");

		// With a single worker, validations and their retries run one at a time in the order they
		// become due.
		_validation_task_executor = Executors.newSingleThreadScheduledExecutor(stf);
		}

	/**
	 * The connection is created lazily under the object lock and then reused by every task. If
	 * creation throws, `_database` stays null and the next call tries again.
	 */
	synchronized PortalServiceDatabase getDatabase() throws IOException
		{
		if(_database == null)
			_database = PortalClientFactory.createUnauthenticatedConnection();
		return _database;
		}

	@Override
	public void scheduleBackgroundValidation(Collection<PrivilegeSet> sets, Duration delay)
		{
		for(PrivilegeSet set : sets)
			{
			if(set.isDeactivated() || set.isObsolete() || set.isExpired())
				continue;

			if(DEBUG_PROGRESS)
				Debug.log.out("LicenseValidator: queuing background validation request for license " + set.getSerial() );
			ValidationTask task = new ValidationTask(set);
			// A null or non-positive delay runs the task as soon as the worker is free. Otherwise
			// the `Duration` value and unit map onto `schedule`.
			if(delay == null || delay.value <= 0)
				_validation_task_executor.submit(task);
			else
				_validation_task_executor.schedule(task, delay.value, delay.units.time_unit);
			}
		}

	class ValidationTask implements Runnable
		{

		ValidationTask(PrivilegeSet privilegeset)
			{
			_privilegeset = privilegeset;
			}

		@Override
		public void run()
			{
			try
				{
				byte[] content = FileUtilities.loadFile(_privilegeset.getSource().getFile());

				Debug.log.out("PortalLicenseValidator: validating license . . .");
				final ValidationResult portalresult = getDatabase().validateLicense(content);
				Debug.log.out("PortalLicenseValidator.run - received validation result for license " + _privilegeset.getSerial() + ": " + portalresult);

				// Status and cancellation happen under the set's monitor, so other code that locks
				// the same set never sees the status and privileges out of step.
				synchronized(_privilegeset)
					{
					// Destruction starts as true only for a conflicted set that still needs
					// activation. Plain invalidity cancels without destroying.
					boolean destroy_on_invalid = _privilegeset.hasConflictBeenDetected() && _privilegeset.needsActivation();
					String reason = portalresult._reason;
					ValidationStatus status;
					// Revocation is checked before `_invalid`, so a revoked license is always
					// destroyed. A VALID result only records the status.
					if(portalresult._revoked)
						{
						status = ValidationStatus.INVALID;
						destroy_on_invalid = true;
						}
					else if(portalresult._invalid)
						status = ValidationStatus.INVALID;
					else
						status = ValidationStatus.VALID;

					_privilegeset.setValidationStatus(status);

					if(status == ValidationStatus.INVALID)
						PrivilegeManager.getInstance().cancelPrivileges(reason, _privilegeset, destroy_on_invalid,  null);
					}
				}
			catch(Exception ex)
				{
				Debug.log.out("PortalLicenseValidator: error while attempting to validate license " + _privilegeset.getSerial() + " (rescheduling):", ex);
				// Any exception in `run`, whether from loading the file, connecting or cancelling
				// privileges, ends up here.
				validationIncomplete();
				}
			}

		void validationIncomplete()
			{
			synchronized(_privilegeset)
				{
				// A conflicted set that still needs activation is cancelled and destroyed with no
				// reason instead of being retried.
				if(_privilegeset.hasConflictBeenDetected() && _privilegeset.needsActivation())
					{
					PrivilegeManager.getInstance().cancelPrivileges(null, _privilegeset, true,  null);
					return;
					}
				}

			Duration retry_delay = SystemProperties.getInstance().getLicenseRevalidationDelay();
			// The same task instance is rescheduled, so retries repeat until one attempt completes
			// or the conflict condition is reached.
			_validation_task_executor.schedule(this, retry_delay.value, retry_delay.units.time_unit);
			}

		private final PrivilegeSet _privilegeset;
		}

	private PortalServiceDatabase _database;
	final ScheduledExecutorService _validation_task_executor;
	/**
	 * The flag is read from the debug properties once, when the class loads.
	 */
	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("LicenseValidator.progress");
	}
