/*
 * Runs enable() on the request's configuration in a new daemon thread, then calls monitorEnabled
 * or monitorEnableFailed on the UI thread through asyncIfNotDisposed.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ExceptionUtils;

import org.eclipse.swt.widgets.Widget;

/**
 * Enables a server monitor configuration off the UI thread, since reaching the server may take a
 * while, then reports to the request on the UI thread (unless the widget is gone by then).
 */
class BackgroundConfigurationEnabler
{
	static void backgroundEnableConfiguration(final Widget widget, final BackgroundMonitorEnableRequest request)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// getConfiguration may throw UnknownHostException; it lands in the same catch
					// block as a failed enable.
					request.getConfiguration().enable();
					AsyncUpdater.asyncIfNotDisposed(widget, new Runnable()
					{
						public void run()
						{
							request.monitorEnabled();
						}
					});
				}
				catch (final Exception e)
				{
					Debug.log.out("BackgroundConfigurationEnabler - enable failed", e);
					AsyncUpdater.asyncIfNotDisposed(widget, new Runnable()
					{
						public void run()
						{
							request.monitorEnableFailed(ExceptionUtils.getMessageForUser(e), e);
						}
					});
				}
			}
		}, "Server monitor enabler");
		// A daemon thread doesn't keep the JVM running if the application exits in the middle of
		// an enable.
		thread.setDaemon(true);
		thread.start();
	}
}
