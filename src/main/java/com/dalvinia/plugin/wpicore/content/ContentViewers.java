package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ContentViewers
{
	/**
	 * Returns null when no configuration handles every selection. With no selections, every check
	 * passes, so the first configuration that instantiates is used.
	 */
	public static TypedContentViewer[] createResponseViewers(Composite parent, iTransactionSelection ... selections)
	{
		// attempt to unravel the total compatible content viewer list and pick one that will handle all the selected transaction
		// selections acceptably well
		// content viewer extension point configurations are specified in order of preference - instantiate the first matching one
		// to preserve this preference order
		IExtensionPoint viewer_registry = Platform.getExtensionRegistry().getExtensionPoint("com.dalvinia.wpicore.responseContentViewer");

		IConfigurationElement[] configurations = viewer_registry.getConfigurationElements();

		// attempt first to find a viewer that creates content for all given selections in a preferred manner
		// if this fails, settle for one that will simply handle all the content without worrying whether the view settings are inconsistent between viewers
		for(IConfigurationElement config : configurations)
		{
			try
            {
				// This instance only tests suitability; createViewers makes fresh ones. A failure
				// is logged and the next configuration is tried.
				TypedContentViewer viewer = (TypedContentViewer)config.createExecutableExtension("class");
				if(viewer != null && isPreferredForAll(viewer, selections))
					return createViewers(config, parent, selections);
            }
			catch (CoreException ce)
            {
				WpiCore.getDefault().getLog().log(ce.getStatus());
            }
		}

		for(IConfigurationElement config : configurations)
		{
			try
            {
				// Second pass over the same configurations, in preference order, requiring only
				// compatibility. Each configuration is instantiated again.
				TypedContentViewer viewer = (TypedContentViewer)config.createExecutableExtension("class");
				if(viewer != null && isCompatibleForAll(viewer, selections))
					return createViewers(config, parent, selections);
            }
			catch (CoreException ce)
            {
				WpiCore.getDefault().getLog().log(ce.getStatus());
            }
		}

		// no potential viewers remain
		return null;
	}

	private static boolean isPreferredForAll(TypedContentViewer viewer, iTransactionSelection[] selections)
    {
	    for(iTransactionSelection selection : selections)
	    	if(!viewer.isPreferred(selection))
	    		return false;
	    return true;
    }

	private static boolean isCompatibleForAll(TypedContentViewer viewer, iTransactionSelection[] selections)
    {
	    for(iTransactionSelection selection : selections)
	    	if(!viewer.isViewable(selection))
	    		return false;
	    return true;
    }

	/* Return all viewers and their corresponding controls in the order that the given selections were specified.
	 *
	 * If an error occurs, pass back the exception and dispose any existing controls.
	 */
	private static TypedContentViewer[] createViewers(IConfigurationElement config,
													  Composite parent,
													  iTransactionSelection[] selections) throws CoreException
    {
		// One new viewer per selection, in the same order as the selections.
		TypedContentViewer[] viewers = new TypedContentViewer[selections.length];

		Control[] ctrls = new Control[selections.length];
		int controls = 0;
		try
		{
			for(int i = 0; i < selections.length; i++)
			{
				TypedContentViewer viewer = (TypedContentViewer)config.createExecutableExtension("class");

				viewer.setShowResponse(true);
				viewer.showContent(selections[i]);
				// controls counts the controls already created, so only those are disposed on
				// failure. No content view is attached.
				ctrls[controls++] = viewer.createControl(parent, null);
				viewer.setEnabled(true);
				viewer.setSelected(true);

				viewers[i] = viewer;
			}

			return viewers;
		}
		catch(CoreException ce)
		{
			// Disposes the created controls in reverse order, then rethrows.
			while(controls-- > 0)
				ctrls[controls].dispose();
			throw ce;
		}
    }
}
