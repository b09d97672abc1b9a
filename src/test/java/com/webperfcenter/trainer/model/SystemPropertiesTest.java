package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.Duration;

class SystemPropertiesTest
{
	@Test
	void settingsAreWrittenAndReadBack() throws Exception
	{
		File file = new File(Files.createTempDirectory("prefs").toFile(), SystemProperties.FILE_NAME);
		SystemProperties props = new SystemProperties(file);
		assertEquals(props.getDefaultPort(), props.getPort());
		props.setPort(9090);
		// a port set by hand only counts when ports are configured by hand
		assertEquals(props.getDefaultPort(), props.getPort());
		props.setManualConfigurePorts(true);
		props.setReplayMaxThinkTime(new Duration(3L, Duration.Unit.SECONDS));
		props.addRepositoryToFormatUpgradeIgnoreList("/a/repo.wpt");

		SystemProperties reread = new SystemProperties(file);
		assertEquals(9090, reread.getPort());
		assertEquals(3000, reread.getReplayMaxThinkTime().toMilliSeconds());
		assertTrue(reread.isRepositoryOnFormatUpgradeIgnoreList("/a/repo.wpt"));
		assertFalse(reread.isRepositoryOnFormatUpgradeIgnoreList("/b/repo.wpt"));
	}

	@Test
	void hostsDefaultToThisMachineAndPasswordIsNotStored() throws Exception
	{
		File file = new File(Files.createTempDirectory("prefs").toFile(), SystemProperties.FILE_NAME);
		SystemProperties props = new SystemProperties(file);
		assertEquals("127.0.0.1", props.getPortalWebsiteHost());
		assertTrue(props.getPermlink("support").startsWith("http://127.0.0.1/"));
		assertTrue(props.getDiagnosticPageURL().contains("127.0.0.1"));
		props.setSystemPassword("secret");
		props.setShowHelpBubblesEnabled(false);
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("secret"));
		assertFalse(new SystemProperties(file).isPasswordSet());
	}
}
