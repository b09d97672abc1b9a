/*
 * Keeps one marker file per feature in the preferences location, created when the feature starts
 * and deleted when it ends. Faults are read once per run and cached, so markers this run creates
 * are never reported as its own faults.
 */
package com.dalvinia.analyzer;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Notices features that brought the application down: a marker file is kept while a feature is
 * in use, so a marker left from the last run means the application died in it.
 */
public class FeatureFaultLog
{
	public enum Feature
	{
		EMBEDDED_CONTENT_COMPARE;

		public String getDescription()
		{
			return TextFactory.getText("FeatureFault." + name());
		}
	}

	/** Features whose marker was left by an earlier run. */
	public static synchronized Set<Feature> getDetectedFaults()
	{
		if (_faults == null)
		{
			_faults = EnumSet.noneOf(Feature.class);
			for (Feature f : Feature.values())
				if (marker(f).exists())
					_faults.add(f);
		}
		return _faults;
	}

	public static void featureActivated(Feature feature)
	{
		// Reads the markers before creating this one, so the marker of the current use is not
		// mistaken for one left by a crash.
		getDetectedFaults();
		try
		{
			marker(feature).createNewFile();
		}
		catch (IOException e)
		{
			Debug.log.out("FeatureFaultLog.featureActivated() - " + feature, e);
		}
	}

	public static void featureDeactivated(Feature feature)
	{
		// A missing marker or a failed delete is ignored; a marker that stays is reported as a
		// fault on the next run.
		marker(feature).delete();
	}

	private static File marker(Feature feature)
	{
		return new File(SystemProperties.getPreferencesFile("feature-" + feature.name() + ".active"));
	}

	private static Set<Feature> _faults;
}
