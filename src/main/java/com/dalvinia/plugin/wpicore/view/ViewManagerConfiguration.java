/*
 * Holds the automatic view-switching settings in one flat PropertyMap: an "enabled" flag, an
 * "ignored" list of view ids, and, keyed by editor id, the view ids to keep or show for that
 * editor. loadConfiguration reads the preferences file and falls back to built-in defaults when
 * that fails. The query methods test membership with binary search, so every stored list must be
 * in ascending order.
 */
package com.dalvinia.plugin.wpicore.view;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ViewManagerConfiguration
{
	private PropertyMap _properties = new PropertyMap();

	public static ViewManagerConfiguration loadConfiguration()
	{
		File file = getFile();
		ViewManagerConfiguration config;
		// Any exception while reading, such as a missing or unreadable file, yields the full
		// built-in defaults; partial settings from the file are not merged in.
		try
		{
			config = new ViewManagerConfiguration(file);
		}
		catch (Exception e)
		{
			config = new ViewManagerConfiguration();
			config.save();
		}

		return config;
	}

	private static File getFile()
	{
		return new File(SystemProperties.getPreferencesFile("ViewManager.properties"));
	}

	private ViewManagerConfiguration(File location) throws IOException
	{
		// File contents are used as they are, so lists written by hand must already be sorted for
		// the binary searches to find their entries.
		_properties.load(new FileInputStream(location));
	}

	private ViewManagerConfiguration()
	{
		_properties.setBoolean("enabled", true);

		/*
		 * Views in this list are ignored by the ViewManager:
		 * they are never hidden automatically.
		 */
		List<String> ignored = new ArrayList<String>();
		ignored.add(Navigator2.ID);
		ignored.add("com.dalvinia.plugin.wpicore.status.StatusView");
		ignored.add("com.dalvinia.plugin.wpicore.view.remote_control.RemoteControlView");
		ignored.add("com.dalvinia.plugin.wpicore.playback.ReplayView");
		ignored.add("com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView");
		ignored.add("com.dalvinia.plugin.wpicore.errors.ErrorView");
		ignored.add("com.dalvinia.plugin.wpicore.content.ContentView");
		ignored.add("org.eclipse.help.ui.HelpView");
		// Sorting is required because isIgnoreView uses Arrays.binarySearch; the eight ids here
		// end up stored in ascending order.
		Collections.sort(ignored);
		_properties.setStringArray("ignored", ignored.toArray(new String[ignored.size()]));

		List<String> visible_views;
		/*
		 * com.dalvinia.plugin.wpicore.editor.WPEditor
		 */
		visible_views = new ArrayList<String>();
		visible_views.add("com.dalvinia.plugin.wpicore.view.search.SearchView");
		visible_views.add("com.dalvinia.plugin.wpicore.actors.ActorsView");
		visible_views.add("com.dalvinia.plugin.wpicore.headers.HeadersView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.fields.FieldsView");
		Collections.sort(visible_views);
		// The same sorted list is stored again under the compare editor's id, so both editors keep
		// the same four views.
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editor.WPEditor", visible_views.toArray(new String[visible_views.size()]));

		/*
		 * org.eclipse.compare.CompareEditor
		 */
		_properties.setStringArray("org.eclipse.compare.CompareEditor", visible_views.toArray(new String[visible_views.size()]));
		/*
		 * com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor
		 */
		visible_views = new ArrayList<String>();
		// An empty list means that, for this editor, every open view that is not ignored is hidden
		// and nothing is shown; sorting it changes nothing.
		Collections.sort(visible_views);
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor", visible_views.toArray(new String[visible_views.size()]));

		/*
		 * com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor
		 */
		visible_views = new ArrayList<String>();
		Collections.sort(visible_views);
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor", visible_views.toArray(new String[visible_views.size()]));

		/*
		 * com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor
		 */
		visible_views = new ArrayList<String>();
		visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
		Collections.sort(visible_views);
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor", visible_views.toArray(new String[visible_views.size()]));
		
		/*
		 * com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor
		 */
		visible_views = new ArrayList<String>();
		visible_views.add("com.dalvinia.plugin.wpicore.view.statistics.StatisticsView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
		// ErrorView is also in the ignored list, so it is never hidden, but listing it here makes
		// partActivated open it when this editor is activated.
		visible_views.add("com.dalvinia.plugin.wpicore.errors.ErrorView");
		Collections.sort(visible_views);
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor", visible_views.toArray(new String[visible_views.size()]));
		
		/*
		 * com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor
		 */
		visible_views = new ArrayList<String>();
		visible_views.add("com.dalvinia.plugin.wpicore.view.statistics.StatisticsView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.engines.EnginesView");
		visible_views.add("com.dalvinia.plugin.wpicore.view.servers.ServersView");
		Collections.sort(visible_views);
		_properties.setStringArray("com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor", visible_views.toArray(new String[visible_views.size()]));
	}

	public boolean isAutomaticViewSwitchingEnabled()
	{
		// partActivated checks this first; false stops all hiding and showing.
		return _properties.getBoolean("enabled");
	}

	public boolean isIgnoreView(String view_id)
	{
		String[] ignored_views = _properties.getStringArray("ignored");
		// With no "ignored" entry, no view is protected from hiding.
		if (ignored_views == null)
			return false;
		
		// binarySearch returns a non-negative index only on a match, and its result on an unsorted
		// array is undefined, so membership relies on the sort order kept above.
		return (Arrays.binarySearch(ignored_views, view_id) >= 0);
	}

	public boolean isShowView(String editor_id, String view_id)
	{
		String[] visible_views = _properties.getStringArray(editor_id);
		// With no list for the editor id, every view answers false, so all non-ignored views are
		// hidden when that editor is activated.
		if (visible_views == null)
			return false;

		return (Arrays.binarySearch(visible_views, view_id) >= 0);
	}

	/**
	 * Returns the ids of the views that should be shown for the given editor
	 */
	public String[] getViewsToShow(String editor_id)
	{
		// Reads the same key that isShowView searches; the caller treats null as nothing to show.
		return _properties.getStringArray(editor_id);
	}

	private void save()
	{
	}

}
