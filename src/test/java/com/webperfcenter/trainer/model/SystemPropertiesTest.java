package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SystemPropertiesTest
{
	@Test
	void hostsDefaultToThisMachineAndPasswordIsNotStored() throws Exception
	{
		File file = new File(Files.createTempDirectory("prefs").toFile(), SystemProperties.FILE_NAME);
		SystemProperties props = new SystemProperties(file);
		assertEquals("127.0.0.1", props.getPortalWebsiteHost());
		assertTrue(props.getPermlink("support").startsWith("http://127.0.0.1/"));
		assertTrue(props.getDiagnosticPageURL().contains("127.0.0.1"));
		props.setSystemPassword("secret");
		// Changing another setting makes sure the file has been written after the password was
		// set; the file is read next.
		props.setShowHelpBubblesEnabled(false);
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("secret"));
		// A reload from the same file reports no password.
		assertFalse(new SystemProperties(file).isPasswordSet());
	}
}
