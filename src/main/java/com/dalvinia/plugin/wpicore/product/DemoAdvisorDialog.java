/*
 * Checks how much demo time is left and, when none remains or it is about to run out, shows a
 * splash image whose clickable regions lead to licensing, dismissal or a demo extension. start()
 * registers three demo status providers: a default, a file, and a portal query for the remaining
 * time. A background job then waits for the status to resolve and hands off to the UI thread to
 * decide whether to open the dialog. The license and account actions call start() again, so the
 * check is repeated and the dialog can appear again. If the dialog ends with a non-zero code while
 * no time remains, the workbench closes.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.portal.PortalClientFactory;
import com.dalvinia.plugin.wpicore.prefs.OpenPreferencePageAction;
import com.dalvinia.plugin.wpicore.widgets.ImageRegionPicker;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Age;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class DemoAdvisorDialog
	{
	public DemoAdvisorDialog(IShellProvider shell_provider) 
		{
		_shell_provider = shell_provider;
		}
	
	public void start()
		{
		DemoStatus.setDemoStatusProvider(-1, DemoStatus.FROM_DEFAULT);
		DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_FILE);
		// The portal provider asks an unauthenticated connection for the remaining time, keyed by
		// portal id, IID and the current license version, and wraps that value in a new
		// DemoStatus.
		DemoStatus.setDemoStatusProvider(1,
			new Callable<DemoStatus>()
				{
				@Override
				public DemoStatus call() throws Exception 
					{
					long time_left = PortalClientFactory.createUnauthenticatedConnection().getDemoTimeRemaining(
						SystemProperties.getInstance().getPortalId(),
						UsageLoggingManager.getInstance().getIID(), CurrentLicenseVersion.get());

					DemoStatus result = new DemoStatus();
					result.setTimeLeft(time_left);
					return result;
					}
				});
		
		// waitForInstance blocks until a status is known, so it runs in a Job off the UI thread.
		Job wait_job = new Job("Determine Demo Time Remaining")
			{
			protected IStatus run(IProgressMonitor monitor) 
				{
				DemoStatus.waitForInstance();

				// The dialog must be built on the display thread, so the decision and pop() are
				// posted there with asyncExec.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
					{
					public void run() 
						{
						// When time remains and is not about to run out, nothing is shown.
						if (!DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ||
							DemoStatus.waitForInstance().isDemoTimeAboutToRunOut())
							{
							pop();
							}
						}
					});
				
				return Status.OK_STATUS;
				}
			};
		wait_job.schedule();
		}
	
	private void pop()
		{
		Dialog dialog = new Dialog(_shell_provider)
			{
			@Override
			public Control createContents(Composite parent)
				{
				ImageRegionPicker picker = new ImageRegionPicker();
				getShell().setText(TextFactory.getText("Load_Tester_Demo"));
				// The image depends on whether any time remains, and so does the set of regions
				// added below.
				picker.setImage(WPImageCache.getInstance().getImage(
					DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ? "splash-demo.png" : "splash-demo-expired.png"));

				// Region rectangles are pixel areas within the splash image, placed relative to
				// this x offset. For example, the dismiss area spans x 374 to 614 (556-182 to
				// 556-182+240), and the extension link spans x 400 to 527.
				final int left = 556;
				
				picker.addImageRegion(new ImageRegionPicker.ImageRegion(
					new Rectangle(left, 329, 83, 14), ImageRegionPicker.ImageRegionMode.UNDERLINE, null)
					{
					public void clicked()
						{
						// If no existing license can be downloaded and validated, the license
						// preference page opens instead. Either way start() re-runs the whole
						// check before this dialog closes.
						if (!new DownloadExistingLicenseOption().run(_shell_provider.getShell()))
							OpenPreferencePageAction.createLicenseAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).run();
							
						DemoAdvisorDialog.this.start();
						
						close();
						}
					});
				
				
				// While time remains, a large area showing the remaining time just dismisses the
				// dialog. Once time has expired, it is replaced by a link to request an extension.
				if (DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining())
					{
					picker.addImageRegion(new ImageRegionPicker.ImageRegion(
						new Rectangle(left - 182, 120, 240, 102), ImageRegionPicker.ImageRegionMode.RECTANGULAR,
							TextFactory.getText("X_Remaining", 
								new Object[] { Age.formatTimeAgo(
									new Date(DemoStatus.waitForInstance().getTerminationTimestamp())) } ))
						{
						public void clicked()
							{
							close();
							}
						});
					}
				else
					{
					picker.addImageRegion(new ImageRegionPicker.ImageRegion(
						new Rectangle(left - 156, 127, 127, 14), ImageRegionPicker.ImageRegionMode.UNDERLINE, null)
						{
						public void clicked()
							{
							SystemProperties sysprops = SystemProperties.getInstance();
							
							if (sysprops.getPortalCredentials() == null)
								{
								// Without stored portal credentials an account must be set up
								// first. Only a result of 0 restarts the check and closes this
								// dialog; any other result leaves it open.
								int result = AccountActionDialog.openAccountRequiredForDemoExtensionDialog(getShell());

								if (result == 0)
									{
									DemoAdvisorDialog.this.start();
									close();
									}
								}
							else
								{
								// With credentials, the extension page opens in an external
								// browser. A bad URL or a browser failure is only logged and the
								// dialog stays open.
								String where_to = sysprops.getPermlink("demoextension");

								try
									{
									PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(where_to));
									}
								catch (Exception e)
									{
									Debug.log.out("Couldn't launch browser - ", e);
									}
								}
							}
						});
					}
				
				
				return picker.createControl(parent);
				}
			};
			
		int result = dialog.open();
		
		// Region clicks call close() without setting a return code, which leaves the JFace default
		// of 0. Closing the shell any other way gives CANCEL, which shuts the workbench once the
		// demo has expired.
		if (result != 0 && !DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining())
			PlatformUI.getWorkbench().close();
		}
	
	/**
	 * Serves both as the dialog parent and as the source of the shell passed to the license
	 * download.
	 */
	private IShellProvider _shell_provider;
	}
