package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.extended.ExtendedRepositoryListener;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.DetailedError;

import org.eclipse.ui.PlatformUI;

/**
 * Key Resources: <ul>
 * 
 * <li>Singleton {@link #getInstance()}, </li>
 * 
 * <li> Sanctioned Listener ({@link #isErrorReportedRecently()}), and</li>
 * 
 * <li>Main API Method ({@link #failureOccurred(ExtendedWptRepository, ExtendedWptRepository.FailureOperation)}). </li>
 * 
 * </ul>Not intended for external use (all but one listener
 * method is unimplemented here).
 */
public class ExtendedRepositoryFailureHandler implements ExtendedRepositoryListener {
	
	@Override
	public void failureOccurred(ExtendedWptRepository repo,ExtendedWptRepository.FailureOperation operation) {
		// Failures within MIN_REPORT_INTERVAL of the last reported one are dropped, not queued.
		// For example, if a failure is reported at t=0, one at t=4999 is ignored and one at t=5000
		// is shown.
		Debug.log.out("ExtendedRepositoryFailureHandler.failureOccurred()");
		long time = System.currentTimeMillis();
		if(time - _last_failure_reported < MIN_REPORT_INTERVAL)
			return;
		// The timestamp is taken before the dialog is posted. This throttles failures raised while
		// the dialog is still pending, and the caller never waits on the UI.
		_last_failure_reported = time;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// The long description key is chosen by the failing operation's enum name.
				DetailedError error = new DetailedError(TextFactory.getText("Error"),
						TextFactory.getText("ExtendedRepositoryFailure.detailed_error.short_description"),
						TextFactory.getText("ExtendedRepositoryFailure.detailed_error.long_description." + operation.name()),
						TextFactory.getText("ExtendedRepositoryFailure.detailed_error.detailed"), new String[] {
							TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution1"),
							TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution2"),
							TextFactory.getText("ExtendedRepositoryFailure.detailed_error.solution3")
				});
				new DetailedErrorDialog(ActiveWindowShellProvider.INSTANCE.getShell(),error).open();
			}
			
		});
	}

	/**
	 * Tells whether a failure was reported within the minimum report
	 * interval (keeps reporting of all failure exceptions from spewing
	 * across the screen).
	 * 
	 * @return true if a failure was reported recently
	 */
	@Override
	public boolean isErrorReportedRecently() {
		// This uses the same window and clock as the throttle in failureOccurred.
		return System.currentTimeMillis() - _last_failure_reported < MIN_REPORT_INTERVAL;
	}

	
	/**
	 * These are intentionally empty, since only failures are handled here.
	 */
	@Override
	public void itemAdded(Repository repo, Object item) {
		
	}

	@Override
	public void itemRemoved(Repository repo, Object item) {
		
	}
	
	public static ExtendedRepositoryFailureHandler getInstance() {
		return INSTANCE;
	}
	
	/**
	 * It starts at 0, so the first failure is always reported.
	 */
	long _last_failure_reported = 0;
	
	private static long MIN_REPORT_INTERVAL = 5000; // milliseconds
	
	private static ExtendedRepositoryFailureHandler INSTANCE = new ExtendedRepositoryFailureHandler();
}
