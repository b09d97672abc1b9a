/*
 * Checks the licence and demo-time rules of PrivilegeManager, ApplicationMode and DemoStatus with
 * all settings in one temporary folder. It covers the defaults with no licence and the refusal of
 * licence files that do not verify. It also covers how DemoStatus picks the demo end from
 * providers set under numbered keys. The last test also uses UsageLoggingManager's user
 * preferences node and puts back the demo.status entry it found there.
 */
package com.dalvinia.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence rules the UI rests on, with no licence installed (demo mode). */
class PrivilegeRulesTest
{
    /**
     * Static, so the one folder is shared by every test in the class and exists before the
     * BeforeAll method runs.
     */
    @TempDir
    static Path _prefs;

    @BeforeAll
    static void usePrivatePreferences()
    {
        // Set once before any test runs, so all tests share the temporary folder as their
        // preferences location.
        System.setProperty("wpicore.preferences", _prefs.toString());
    }

    @Test
    void withoutALicenceTheDemoLimitsApply()
    {
        PrivilegeManager manager = PrivilegeManager.getInstance();
        assertEquals(ApplicationMode.Mode.DEMO, ApplicationMode.getInstance().getBestLicensedMode());
        assertEquals(50, manager.getLoadTestPrivileges().getMaxUsers()); // as the demo message says
        assertNull(manager.getLoadTestPrivileges().getBackingPrivilegeSet());
        assertEquals(FunctionalTestPrivileges.DEMO_TEST_SUITE_SIZE, manager.getFunctionalTestPrivileges().getTestSuiteSizeLimit());
        assertFalse(PrivilegeManager.showRealBrowserFeatures());
        assertEquals(SupportForm.DEMO, manager.getActiveSupportStatus().getSupportType());
    }

    @Test
    void aLicenceThatCannotBeVerifiedIsRefused() throws Exception
    {
        File forged = _prefs.resolve("forged.license").toFile();
        Files.write(forged.toPath(), ("serial=X-1\nprivilege.LoadTestUsers=1000\nsignature=AAAA\n").getBytes(StandardCharsets.UTF_8));
        // The signature cannot be verified, so the import must fail even though the rest of the
        // file is well formed.
        assertThrows(LicenseException.class, () -> PrivilegeManager.importPrivilegeSet(PrivilegeManager.getInstance(), forged));
        Files.write(forged.toPath(), "not a license".getBytes(StandardCharsets.UTF_8));
        assertThrows(LicenseException.class, () -> PrivilegeManager.importPrivilegeSet(PrivilegeManager.getInstance(), forged));
        // Neither refused file leaves a privilege set behind, and the user limit stays at the demo
        // value.
        assertTrue(PrivilegeManager.getInstance().getPrivilegeSets().isEmpty());
        assertEquals(LoadTestPrivileges.DEMO_MAX_USERS, PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers());
    }

    @Test
    void demoTimeComesFromThePortalElseItsKeptAnswerElseTheDefault() throws Exception
    {
        Preferences node = Preferences.userNodeForPackage(UsageLoggingManager.class);
        String kept = node.get("demo.status", null);
        // The entry is removed so answers kept by earlier runs cannot decide the outcome; its old
        // value is restored in the finally block.
        node.remove("demo.status");
        try
        {
            // Providers are set under keys -1, 0 and 1 for the default, the kept answer and the
            // portal. The portal fails here and nothing is kept yet, so the expected end comes
            // from the default.
            DemoStatus.setDemoStatusProvider(-1, DemoStatus.FROM_DEFAULT);
            DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_FILE);
            DemoStatus.setDemoStatusProvider(1, () -> { throw new IllegalStateException("portal unreachable"); });
            // the default counts from the first start kept in the user's preferences, not the settings folder
            long termination = DemoStatus.waitForInstance().getTerminationTimestamp();
            assertEquals(node.getLong("demo.start", -1) + DemoStatus.DEFAULT_DEMO_PERIOD, termination);

            // the portal says the demo is over; its answer is kept for later starts
            DemoStatus.setDemoStatusProvider(1, () -> { DemoStatus s = new DemoStatus(); s.setTimeLeft(-1000); return s; });
            assertFalse(DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining());

            // a demo status file in the settings folder, later than the kept end, does not extend the demo
            Files.write(_prefs.resolve("demo.status"), Long.toString(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)).getBytes(StandardCharsets.UTF_8));
            DemoStatus.setDemoStatusProvider(1, () -> { throw new IllegalStateException("portal unreachable"); });
            assertFalse(DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining());

            DemoStatus.setDemoStatusProvider(1, () -> { DemoStatus s = new DemoStatus(); s.setTimeLeft(60_000); return s; });
            // One minute left, 60 000 ms, is expected to count as about to run out.
            assertTrue(DemoStatus.waitForInstance().isDemoTimeAboutToRunOut());
            // A null portal answer is expected still to leave demo time, in line with the 60 000
            // ms answer given just before.
            DemoStatus.setDemoStatusProvider(1, () -> null);
            assertTrue(DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining());
        }
        finally
        {
            if (kept == null)
                node.remove("demo.status");
            else
                node.put("demo.status", kept);
            // flush writes the restored entry out to the preferences store.
            node.flush();
        }
    }
}
