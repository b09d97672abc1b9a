/*
 * Finds a resource in the com.dalvinia.wpicore bundle by trying the locale-specific file names
 * from TranslationHelper in order. It returns the first name the platform can find and resolve to
 * a URL. An IOException moves on to the next candidate, and if none works the method logs the path
 * and returns null.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.util.Debug;
import com.dalvinia.util.TranslationHelper;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class EclipseTranslationHelper 
{
	public static URL getLocaleSpecificResourceURL(String path)
	{
		List<String> names = TranslationHelper.calculateLocaleSpecificFilenames(path);
		Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
		for(String name : names)
		{
			try
			{
				IPath ipath = new Path(name);
				URL url = Platform.find(bundle, ipath);
				if(url == null)
					continue;
				return Platform.resolve(url);
			}
			catch(IOException e)
			{
				// keep trying
			}
		}
		Debug.log.out("EclipseTranslationHelper.getLocaleSpecificResourceURL() - unable to resolve resource: "
			+ path);
		return null;
	}

}
