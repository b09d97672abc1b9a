/*
 * Plain data holder filled by the start-recording dialog or by RecordingStarter's defaults, then
 * read to choose between real-browser and virtual-user recording.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;

/**
 * Output data structure of the StartRecordingDialog. 
 *
 */
public class StartRecordingDialogResult {
	public String testcase_name;
	public Repository repository;
	public NetworkSpeedSetting network_speed_setting;
	public Browser browser;
	public boolean real_browsers;
}
