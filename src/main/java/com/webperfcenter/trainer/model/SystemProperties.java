/*
 * Reads and writes the program's settings as string key-value pairs in one java.util.Properties,
 * loaded once from a file and rewritten whole after each change. Private typed helpers turn the
 * stored strings into booleans, numbers and Durations, and fall back to the caller's default when
 * a key is missing or cannot be parsed. Each public getter names its key and default through these
 * helpers. Static helpers resolve the preferences, config and workspace folders from system
 * properties. get, set and save are synchronized on the instance, so readers see a consistent map
 * while a setter stores and writes it.
 */
package com.webperfcenter.trainer.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;
import com.webperfcenter.util.Debug;

/**
 * The program's settings (ports, paths, portal host, permlinks, replay and recording options),
 * kept in "system.properties" in the preferences folder. Every setter writes the file at once.
 * The preferences folder is the system property "wpicore.preferences", else ~/.wpicore.
 * Every host setting defaults to this machine.
 */
public class SystemProperties
{
	/**
	 * Name of the settings file inside the preferences folder that getInstance reads.
	 */
	public static final String FILE_NAME = "system.properties";
	/**
	 * Default for every host and local page URL below.
	 */
	public static final String LOCAL_HOST = "127.0.0.1";

	public static synchronized SystemProperties getInstance()
	{
		// Created lazily on the first call; because the method is synchronized, two threads never
		// each load their own copy.
		if (_instance == null)
			_instance = new SystemProperties(new File(getPreferencesFileLocation(), FILE_NAME));
		return _instance;
	}

	/** Reads the settings in the given file (missing file: all defaults). */
	public SystemProperties(File file)
	{
		_file = file;
		// A missing file leaves the map empty, so every getter returns its default; a read error
		// is only logged, and construction still completes.
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				_props.load(in);
			}
			catch (IOException e)
			{
				Debug.log.out("SystemProperties - can't read " + file + ": " + e);
			}
		}
	}

	/** Writes the settings file. */
	public synchronized void save()
	{
		try
		{
			// Creates the preferences folder first, so the first save on a fresh machine can open
			// the file.
			_file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(_file))
			{
				// store replaces the whole file with the current map, so keys set directly on
				// _props are written too.
				_props.store(out, "settings");
			}
		}
		catch (IOException e)
		{
			// A failed write is only logged; the change stays in memory and is written again by
			// the next save.
			Debug.log.out("SystemProperties.save() - can't write " + _file + ": " + e);
		}
	}

	public static String getPreferencesFileLocation()
	{
		String dir = System.getProperty("wpicore.preferences");
		// Example: without the system property and with a home folder of /home/u, the result is
		// /home/u/.wpicore.
		if (dir == null)
			dir = new File(System.getProperty("user.home"), ".wpicore").getPath();
		// Created on every call, so callers can make files under the returned path right away.
		new File(dir).mkdirs();
		return dir;
	}

	public static String getPreferencesFile(String name)
	{
		return new File(getPreferencesFileLocation(), name).getPath();
	}

	/** A file shipped with the program, in its "config" folder (system property "wpicore.config"). */
	public static String getConfigFile(String name)
	{
		// The relative default config resolves against the process's working directory.
		return new File(System.getProperty("wpicore.config", "config"), name).getPath();
	}

	public static String getWorkspaceLocation()
	{
		String dir = System.getProperty("wpicore.workspace");
		// The default is a workspace folder inside the preferences folder;
		// getPreferencesFileLocation creates the preferences folder, but the workspace folder
		// itself is not created here.
		return dir != null ? dir : new File(getPreferencesFileLocation(), "workspace").getPath();
	}

	public synchronized String getPropertiesAsString()
	{
		StringWriter out = new StringWriter();
		// Copying into a TreeMap sorts the lines by key; any key beginning with portal.password is
		// left out of the text.
		for (java.util.Map.Entry<Object, Object> e : new TreeMap<Object, Object>(_props).entrySet())
			if (!String.valueOf(e.getKey()).startsWith("portal.password"))
				out.write(e.getKey() + "=" + e.getValue() + "\n");
		return out.toString();
	}

	// ---- typed access

	private synchronized String get(String key, String def)
	{
		// Every read goes through this synchronized lookup, so the typed helpers below need no
		// lock of their own.
		return _props.getProperty(key, def);
	}

	private boolean bool(String key, boolean def)
	{
		// Only a stored true, in any letter case, reads as true; any other text reads as false,
		// even when the default is true.
		return Boolean.parseBoolean(get(key, Boolean.toString(def)));
	}

	private int integer(String key, int def)
	{
		try
		{
			// Surrounding spaces are trimmed before parsing; a value such as 12a, or one beyond
			// int range, falls back to def instead of throwing.
			return Integer.parseInt(get(key, Integer.toString(def)).trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private long number(String key, long def)
	{
		try
		{
			// Works like integer, but for long values such as millisecond timestamps and
			// durations.
			return Long.parseLong(get(key, Long.toString(def)).trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private Duration duration(String key, long def_ms)
	{
		// Durations are always stored as plain milliseconds; example: a stored 2500 yields a 2500
		// ms Duration.
		return Duration.millisecondsToDuration(number(key, def_ms));
	}

	private Boolean optional(String key)
	{
		// Unlike bool, a missing key yields null, so callers can tell "not chosen" from false.
		String value = get(key, null);
		return value == null ? null : Boolean.valueOf(value);
	}

	private synchronized void set(String key, Object value)
	{
		// Storing null removes the key, so its getter falls back to its default; a Duration is
		// written in milliseconds so that duration can read it back, and anything else is written
		// through toString.
		if (value == null)
			_props.remove(key);
		else
			_props.setProperty(key, value instanceof Duration ? Long.toString(((Duration)value).toMilliSeconds()) : value.toString());
		save();
	}

	// ---- recording ports and network

	public int getDefaultPort()
	{
		return 1080;
	}

	public int getDefaultSecurePort()
	{
		return 1443;
	}

	/** The recorder's HTTP port: the manual one when ports are configured by hand. */
	public int getPort()
	{
		// Example: with port.manual false, the stored port is ignored and 1080 is returned; with
		// it true and port=8080, 8080 is returned.
		return isManualConfigurePorts() ? integer("port", getDefaultPort()) : getDefaultPort();
	}

	public void setPort(int port)
	{
		set("port", port);
	}

	public int getSecurePort()
	{
		// Follows the same manual switch as getPort, defaulting to 1443.
		return isManualConfigurePorts() ? integer("port.secure", getDefaultSecurePort()) : getDefaultSecurePort();
	}

	public void setSecurePort(int port)
	{
		set("port.secure", port);
	}

	public boolean isManualConfigurePorts()
	{
		// Off by default, so getPort and getSecurePort return the fixed defaults until it is
		// switched on.
		return bool("port.manual", false);
	}

	public void setManualConfigurePorts(boolean manual)
	{
		set("port.manual", manual);
	}

	public boolean keepBrowserProxifiedUntilTerminated()
	{
		return bool("browser.keep_proxified", false);
	}

	public void setKeepBrowserProxifiedUntilTerminated(boolean keep)
	{
		set("browser.keep_proxified", keep);
	}

	public boolean useSNIDuringRecording()
	{
		return bool("recording.sni", true);
	}

	public void setUseSNIDuringRecording(boolean use)
	{
		set("recording.sni", use);
	}

	/** The initial SSL protocol for recording (the SSLContext name; TLS unless chosen). */
	public String getRecordingSslProtocolPreference()
	{
		return get("recording.ssl_protocol", "TLS");
	}

	public void setRecordingSslProtocolPreference(String protocol)
	{
		set("recording.ssl_protocol", protocol);
	}

	/** The TCP receive window for recording connections; 0 for the system's. */
	public int getRecordingSocketReceiveWindowOverride()
	{
		return integer("recording.receive_window", 0);
	}

	public void setRecordingSocketReceiveWindowOverride(int size)
	{
		set("recording.receive_window", size);
	}

	// ---- hosts, pages and links (all on this machine)

	public String getPortalWebsiteHost()
	{
		return get("portal.host", LOCAL_HOST);
	}

	/** The vendor redirect URL for a key, on the portal host. */
	public String getPermlink(String key)
	{
		return "http://" + getPortalWebsiteHost() + "/permlink/" + key;
	}

	/** The page a recording browser is sent to first; the recorder answers it itself. */
	public String getDiagnosticPageURL()
	{
		// Stored as a whole URL, so an override replaces scheme, host and path together.
		return get("diagnostic.url", "http://" + LOCAL_HOST + "/wpi-diagnostic.html");
	}

	public String getDiagnosticPageSecureURL()
	{
		return get("diagnostic.url.secure", "https://" + LOCAL_HOST + "/wpi-diagnostic.html");
	}

	public static String getEmbeddedBrowserInitPageURL()
	{
		// Built from getEmbeddedBrowserInitPageName, so the two always name the same page.
		return "http://" + LOCAL_HOST + "/" + getEmbeddedBrowserInitPageName();
	}

	public static String getEmbeddedBrowserInitPageName()
	{
		return "wpi-browser-init.html";
	}

	public File getRealBrowserStartPage()
	{
		// Resolved under the config folder given by getConfigFile, not under the preferences
		// folder.
		return new File(getConfigFile("rbstart.html"));
	}

	public Version getEngineVersion()
	{
		// Parsed from the stored text on each call; the default applies when engine.version is
		// missing.
		return new Version(get("engine.version", "6.0.0"));
	}

	public Version getMinimumUpgradableAgentVersion()
	{
		return new Version(get("engine.version.min_upgradable", "5.0.0"));
	}

	public boolean mayBypassRemoteAgentVersionUpgradeCheck()
	{
		return bool("engine.bypass_upgrade_check", false);
	}

	// ---- portal account and reminders

	/** The stored portal account, or null. */
	public FixedIdentity getPortalCredentials()
	{
		String user = get("portal.user", null);
		// A stored user without a password yields an identity with an empty password.
		return user == null ? null : new FixedIdentity(user, get("portal.password", ""), null, null);
	}

	public synchronized void setPortalCredentials(FixedIdentity id)
	{
		// Both keys are removed first, so a null identity, or one without a password, leaves no
		// old value behind; the two changes are then saved once.
		_props.remove("portal.user");
		_props.remove("portal.password");
		if (id != null)
		{
			_props.setProperty("portal.user", id.getUsername());
			if (id.getPassword() != null)
				_props.setProperty("portal.password", id.getPassword());
		}
		save();
	}

	public String getPortalId()
	{
		FixedIdentity id = getPortalCredentials();
		// The portal id is the stored user name, so it is null whenever no credentials are stored.
		return id == null ? null : id.getUsername();
	}

	public void setPortalAccountReminderDate(Date date)
	{
		set("portal.reminder", date.getTime());
	}

	public boolean isTimeToRemindForPortalAccountSignup()
	{
		// With no reminder date stored, the default 0 lies in the past, so the reminder is due at
		// once.
		return System.currentTimeMillis() >= number("portal.reminder", 0);
	}

	public boolean isNewVersionReminderEnabled()
	{
		// Both the switch and the date must allow it; example: if it is enabled but the date is
		// still ahead, the result stays false until that moment.
		return bool("version.reminder", true) && System.currentTimeMillis() >= number("version.reminder.date", 0);
	}

	public void setNewVersionReminderEnabled(boolean enabled)
	{
		set("version.reminder", enabled);
	}

	public int getNewVersionReminderPeriod()
	{
		return integer("version.reminder.period", 7);
	}

	public void setNewVersionReminderPeriod(int days)
	{
		set("version.reminder.period", days);
	}

	public void setNewVersionReminderDate(Date date)
	{
		set("version.reminder.date", date.getTime());
	}

	public void setLastVersionReminded(Object version)
	{
		set("version.reminded", version);
	}

	public Duration getLicenseRevalidationDelay()
	{
		// Default 60 * 60 * 1000 ms, one hour.
		return duration("license.revalidation_delay", 60 * 60 * 1000L);
	}

	// ---- the system (sudo) password: kept in memory only

	public boolean isPasswordSet()
	{
		// The password lives only in this field and never in _props, so save never writes it and
		// it is lost when the program exits.
		return _system_password != null;
	}

	public String getSystemPassword()
	{
		return _system_password;
	}

	public void setSystemPassword(String password)
	{
		_system_password = password;
	}

	// ---- replay

	public boolean isRemoveNetworkErrors()
	{
		return bool("replay.remove_network_errors", false);
	}

	public void setRemoveNetworkErrors(boolean remove)
	{
		set("replay.remove_network_errors", remove);
	}

	public boolean useRecordedCookieOrder()
	{
		return bool("replay.recorded_cookie_order", false);
	}

	public void setUseRecordedCookieOrder(boolean use)
	{
		set("replay.recorded_cookie_order", use);
	}

	public boolean isAllowNoAuthConfig()
	{
		return bool("replay.allow_no_auth_config", false);
	}

	public void setAllowNoAuthConfig(boolean allow)
	{
		set("replay.allow_no_auth_config", allow);
	}

	public boolean showContentViewDuringReplay()
	{
		return bool("replay.show_content_view", true);
	}

	public void setShowContentViewDuringReplay(boolean show)
	{
		set("replay.show_content_view", show);
	}

	public boolean showErrorViewAfterReplay()
	{
		return bool("replay.show_error_view", true);
	}

	public void setShowErrorViewAfterReplay(boolean show)
	{
		set("replay.show_error_view", show);
	}

	/** 1 when virtual users run their pages' transactions in parallel, 0 otherwise. */
	public int getVUParallelMode()
	{
		// Stored as a number, so any stored value is passed through unchanged, even one other than
		// 0 or 1.
		return integer("replay.vu_parallel_mode", 1);
	}

	public void setVUParallelMode(int mode)
	{
		set("replay.vu_parallel_mode", mode);
	}

	public boolean getReplayMaxThinkTimeEnabled()
	{
		return bool("replay.max_think.enabled", false);
	}

	public void setReplayMaxThinkTimeEnabled(boolean enabled)
	{
		set("replay.max_think.enabled", enabled);
	}

	/** The cap on replayed think times, as stored; turning the limit off keeps it. */
	public Duration getReplayMaxThinkTime()
	{
		// Default 5000 ms, five seconds.
		return duration("replay.max_think", 5000);
	}

	/** Kept only while the limit is on, so that turning it off keeps the cap the user chose. */
	public void setReplayMaxThinkTime(Duration max)
	{
		if (getReplayMaxThinkTimeEnabled())
			set("replay.max_think", max);
	}

	public int getDefaultReplayRententionLimit()
	{
		// Read here and written by setDefaultReplayRetentionLimit under the same key; default 5.
		return integer("replay.retention_limit", 5);
	}

	public void setDefaultReplayRetentionLimit(int limit)
	{
		set("replay.retention_limit", limit);
	}

	public boolean isRememberDatasetStateEnabled()
	{
		return bool("replay.remember_dataset_state", false);
	}

	public void setRememberDatasetStateEnabled(boolean enabled)
	{
		set("replay.remember_dataset_state", enabled);
	}

	public String getMostRecentlyUsedPlayActionName()
	{
		// null when no play action has been remembered; setting null removes the key again.
		return get("replay.last_play_action", null);
	}

	public void setMostRecentlyUsedPlayActionName(String name)
	{
		set("replay.last_play_action", name);
	}

	public boolean getVirtualUserRunWithDatasources()
	{
		return bool("replay.vu_run_with_datasources", false);
	}

	// ---- recording

	public boolean isActivityBasedGroupingEnabled()
	{
		return bool("recording.activity_grouping", true);
	}

	public void setActivityBasedGroupingEnabled(boolean enabled)
	{
		set("recording.activity_grouping", enabled);
	}

	/** Milliseconds of quiet after which recorded activity starts a new page. */
	/** The page duration goal offered when a testcase has none (ms). */
	public int getDefaultPageDurationGoal()
	{
		// Default 8000 ms, eight seconds.
		return integer("goals.page.default", 8000);
	}

	/** The transaction duration goal offered when a testcase has none (ms). */
	public int getDefaultTransactionDurationGoal()
	{
		return integer("goals.transaction.default", 2000);
	}

	public int getActivityBasedGroupingTimeout()
	{
		// Default 3000 ms, three seconds.
		return integer("recording.activity_grouping.timeout", 3000);
	}

	public void setActivityBasedGroupingTimeout(int ms)
	{
		set("recording.activity_grouping.timeout", ms);
	}

	public boolean isPageAnalysisGroupingEnabled()
	{
		return bool("recording.page_analysis_grouping", true);
	}

	public void setPageAnalysisGroupingEnabled(boolean enabled)
	{
		set("recording.page_analysis_grouping", enabled);
	}

	public boolean isStreamingEnabled()
	{
		return bool("recording.streaming", false);
	}

	public void setStreamingEnabled(boolean enabled)
	{
		set("recording.streaming", enabled);
	}

	public boolean isRBBrowserMonitorEnabled()
	{
		return bool("recording.rb_monitor", true);
	}

	public void setRBBrowserMonitorEnabled(boolean enabled)
	{
		set("recording.rb_monitor", enabled);
	}

	public int getRecordingProgressDialogPositionX()
	{
		// Returns -1 until a position has been stored.
		return integer("recording.dialog.x", -1);
	}

	public int getRecordingProgressDialogPositionY()
	{
		return integer("recording.dialog.y", -1);
	}

	public synchronized void setRecordingProgressDialogPosition(int x, int y)
	{
		// Both coordinates are set before a single save, so the file never holds an x from one
		// move and a y from another.
		_props.setProperty("recording.dialog.x", Integer.toString(x));
		_props.setProperty("recording.dialog.y", Integer.toString(y));
		save();
	}

	public boolean isSetupChromeRecordingExtensionEverytime()
	{
		return bool("recording.chrome_setup_every_time", false);
	}

	// ---- browsers

	public Duration getBrowserLaunchTimeout()
	{
		// Default 60000 ms, one minute.
		return duration("browser.launch_timeout", 60000);
	}

	public int getBrowserRefreshFlags()
	{
		return integer("browser.refresh_flags", 3);
	}

	public boolean willContentViewerClearCache()
	{
		return bool("browser.content_viewer_clear_cache", true);
	}

	public boolean willAllowEmbeddedBrowserCompare()
	{
		return bool("browser.allow_compare", true);
	}

	public boolean enableAllRealBrowsers()
	{
		return bool("browser.enable_all_real_browsers", false);
	}

	/** null: not chosen (the program decides). */
	public Boolean willUseWinInetExtensions()
	{
		return optional("windows.wininet_extensions");
	}

	public void setUseWinInetExtensions(Boolean use)
	{
		set("windows.wininet_extensions", use);
	}

	public Boolean willUseIePmApis()
	{
		return optional("windows.ie_pm_apis");
	}

	public void setUseIePmApis(Boolean use)
	{
		set("windows.ie_pm_apis", use);
	}

	public boolean useProxyStubsForEmbeddedBrowsers()
	{
		return bool("windows.proxy_stubs.embedded", false);
	}

	public void setUseProxyStubsForEmbeddedBrowsers(boolean use)
	{
		set("windows.proxy_stubs.embedded", use);
	}

	public boolean useProxyStubsForLaunchedBrowsers()
	{
		return bool("windows.proxy_stubs.launched", false);
	}

	public void setUseProxyStubsForLaunchedBrowsers(boolean use)
	{
		set("windows.proxy_stubs.launched", use);
	}

	// ---- user interface

	public boolean isShowHelpBubblesEnabled()
	{
		return bool("ui.help_bubbles", true);
	}

	public void setShowHelpBubblesEnabled(boolean enabled)
	{
		set("ui.help_bubbles", enabled);
	}

	public boolean isShowLeadingZeroesEnabled()
	{
		return bool("ui.leading_zeroes", false);
	}

	public void setShowLeadingZeroesEnabled(boolean enabled)
	{
		set("ui.leading_zeroes", enabled);
	}

	public boolean isConvertBandwidthBytesToBitsEnabled()
	{
		return bool("ui.bandwidth_bits", false);
	}

	public void setConvertBandwidthBytesToBitsEnabled(boolean enabled)
	{
		set("ui.bandwidth_bits", enabled);
	}

	public boolean getShowInterceptsInEditor()
	{
		return bool("editor.show_intercepts", false);
	}

	public boolean getShowPendingActivityInEditor()
	{
		return bool("editor.show_pending", true);
	}

	public boolean getEnableAllColumnsInTestcaseEditor()
	{
		return bool("editor.all_columns", false);
	}

	public boolean shouldUseExtendedToolbar()
	{
		return bool("editor.extended_toolbar", false);
	}

	public Duration getNewItemHighlightDelay()
	{
		return duration("ui.new_item_highlight", 5000);
	}

	public boolean getNavigatorLinked()
	{
		return bool("navigator.linked", true);
	}

	public int getNavigatorUndoDepth()
	{
		return integer("navigator.undo_depth", 20);
	}

	public boolean getShowAllActors()
	{
		return bool("actors.show_all", false);
	}

	public boolean isScriptingEnabled()
	{
		return bool("scripting.enabled", false);
	}

	public boolean isCookieProcessorAvailable()
	{
		return bool("actors.cookie_processor", true);
	}

	public boolean isGuiDeadlockDetectionPollingEnabled()
	{
		return bool("ui.deadlock_detection", false);
	}

	public int getMaxTestPlanDurationDigits()
	{
		return integer("loadtest.duration_digits", 4);
	}

	public int getLastEngineTypeAdded()
	{
		return integer("engines.last_type_added", 1);
	}

	public void setLastEngineTypeAdded(int type)
	{
		set("engines.last_type_added", type);
	}

	// ---- load tests and engines

	/** The load-test length, in minutes, when a profile does not give one. */
	public long getPlaybackDuration()
	{
		return number("loadtest.duration", 20);
	}

	/** How long a paused load test stays paused. */
	public Duration getPauseDuration()
	{
		// Default 60000 ms, one minute.
		return duration("loadtest.pause", 60000);
	}

	public void setPauseDuration(Duration pause)
	{
		set("loadtest.pause", pause);
	}

	public Duration getIdleEngineTerminationDuration()
	{
		// Default 45 * 60 * 1000 ms, that is 2,700,000 ms or 45 minutes.
		return duration("cloud.idle_termination", 45 * 60 * 1000L);
	}

	public void setIdleEngineTerminationDuration(Duration duration)
	{
		set("cloud.idle_termination", duration);
	}

	public boolean willAutoConnectToCloudEnginesOnStartup()
	{
		return bool("cloud.auto_connect", true);
	}

	public void setAutoConnectToCloudEnginesOnStartup(boolean connect)
	{
		set("cloud.auto_connect", connect);
	}

	public boolean isServerMonitoringAlwaysBackgroundActive()
	{
		return bool("monitoring.always_active", false);
	}

	// ---- repositories and export

	public boolean willSaveRepositoryOnApplicationShutdown()
	{
		return bool("repository.save_on_shutdown", true);
	}

	public boolean isRepositoryOnFormatUpgradeIgnoreList(String path)
	{
		// Matches the path exactly as it was stored, with no normalising of separators or letter
		// case.
		return ignoredRepositories().contains(path);
	}

	public void addRepositoryToFormatUpgradeIgnoreList(String path)
	{
		// The set drops a path that is already listed, so adding it twice leaves one entry; the
		// order of first addition is kept.
		Set<String> paths = ignoredRepositories();
		paths.add(path);
		set("repository.upgrade_ignore", String.join(File.pathSeparator, paths));
	}

	private Set<String> ignoredRepositories()
	{
		String list = get("repository.upgrade_ignore", "");
		// Paths are joined with the platform path separator; example, on a system whose separator
		// is a colon: a:b gives a, then b, while an empty list splits to one empty string, which
		// the next line removes.
		Set<String> paths = new LinkedHashSet<String>(Arrays.asList(list.split(File.pathSeparator)));
		paths.remove("");
		return paths;
	}

	public String getExportStatFile()
	{
		return get("export.stats_file", "");
	}

	public void setExportStatFile(String file)
	{
		set("export.stats_file", file);
	}

	public String getExportReportLocation()
	{
		return get("export.report_location", "");
	}

	public void setExportReportLocation(String folder)
	{
		set("export.report_location", folder);
	}

	/** 1, 2 or 3: the kind of report export last chosen. */
	public int getReportExportTargetType()
	{
		return integer("export.report_type", 1);
	}

	public void setReportExportTargetType(int type)
	{
		set("export.report_type", type);
	}

	public boolean isPrecompiledReportExportEnabled()
	{
		return bool("export.precompiled", true);
	}

	/**
	 * Shared instance made by getInstance; constructing SystemProperties directly gives a separate
	 * object over the given file.
	 */
	private static SystemProperties _instance;
	private final File _file;
	/**
	 * All persistent settings as strings, guarded by this object's lock in get, set and save.
	 */
	private final Properties _props = new Properties();
	private String _system_password;
}
