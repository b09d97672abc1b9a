package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.Utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;

/**
 * <i>ExecutableExtension</i> factory for {@link RenderingContentViewer}s.
 * This implementation looks for the most preferred viewer to create. The
 * selection <code>String</code> stored on the Preference Store. Otherwise, a default
 * ID is used to look up the active viewer. If the extension registry no
 * longer contains a matching viewer, then the first matching viewer in the
 * registry is instantiated.
 *
 */
public class RenderingViewerFactory implements IExecutableExtensionFactory, IExecutableExtension
{
	@Override
    public Object create() throws CoreException
    {
		// get the preference spot
		Preferences preferences = getPreferences();
		// The preference keyed by the extension point name holds the preferred viewer id; an empty
		// value means none is set.
		String match_id = preferences.getString(EXTENSION_POINT_NAME);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		
		if(match_id != null && match_id.length()!=0) {
		
			// a preferred viewer is configured
			
			try {
				// A CoreException here is logged, and the default id is tried next.
				Object result = createCompatibleViewer(registry.getConfigurationElementsFor(
						"com.dalvinia.wpicore", EXTENSION_POINT_NAME, match_id));
				if (result != null) return result;
			} catch(CoreException ce) {
				WpiCore.getDefault().getLog().log(ce.getStatus());			
			}
		}
		
		// nothing? Let's try the default
		
		String default_match =
			preferences.getDefaultString(EXTENSION_POINT_NAME);
		// Reaching this point means the preferred id was unset or produced nothing. The message is
		// logged only when the default differs from it.
		if(!Utils.equal(default_match, match_id)) {
			Debug.log.out("RenderingViewerFactory.create(): no matching " +
					"extension " + match_id +
					" found for extension point " + EXTENSION_POINT_NAME +
					", using default");
		}
		// The default is skipped when it equals the preferred id, since that id was already tried.
		if (default_match != null && !default_match.equals(match_id)) {
			try {
				IConfigurationElement[] configurationElements = registry.getConfigurationElementsFor(
						"com.dalvinia.wpicore", EXTENSION_POINT_NAME, default_match);
				if (configurationElements.length > 0)
					return createCompatibleViewer(configurationElements);
			} catch(CoreException ce) {
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		// nothing at all? Okay, let's find anything that works
		
		return createCompatibleViewer(
				registry.getConfigurationElementsFor(
						"com.dalvinia.wpicore", EXTENSION_POINT_NAME));
    }
	
	/**
	 * Create a viewer from the set of configuration elements.
	 * @param configurationElements  the candidate configuration elements
	 * @return a viewer, or null if no element belongs to this extension point
	 * @throws CoreException if the viewer cannot be created
	 */
	private Object createCompatibleViewer(
			IConfigurationElement[] configurationElements) throws CoreException {
		for (IConfigurationElement configurationElement : configurationElements) {
			// Only elements whose "point" attribute equals this factory's own extension point
			// qualify.
			if (_extension_point_id.equals(configurationElement.getAttribute("point"))) {
				return configurationElement.createExecutableExtension("class");
			}
		}
		return null;
	}
	
	/**
	 * Link the given extension point to this factory.
	 */
	@Override
    public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Must run before create(), since createCompatibleViewer calls equals on this id.
		_extension_point_id = config.getDeclaringExtension().getExtensionPointUniqueIdentifier();
	}
	
	
	private String _extension_point_id;
	
	/**
	 * The unique identifier string for the rendering content extension point.
	 */
	public static final String EXTENSION_POINT_NAME = "renderingContentViewer";
	private static Preferences getPreferences() {
		return WpiCore.getDefault().getPluginPreferences();
	}
}
