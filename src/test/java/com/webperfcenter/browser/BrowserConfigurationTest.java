/*
 * Tests browser definitions and their configuration store. It covers how launch commands carry the
 * recording proxy, how a launched process receives it, and how Firefox proxy preferences are
 * changed and later restored from a saved copy. It also covers how the manager saves and reloads
 * browsers and their defaults. Before each test the wpicore.preferences property is pointed at a
 * fresh temporary directory, and it is cleared afterwards.
 */
package com.webperfcenter.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dalvinia.plugin.wpicore.recording.ActiveBrowserMonitor;
import com.dalvinia.util.SerializationUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserConfigurationTest
{
    /**
     * JUnit creates a new directory for each test and deletes it afterwards; it holds the
     * preference files, the script and the browser stores.
     */
    @TempDir
    File _dir;

    @BeforeEach
    void preferencesInTempDir()
    {
        // Set before each test, so code that reads this property while the test runs finds the
        // temporary directory.
        System.setProperty("wpicore.preferences", _dir.getPath());
    }

    @AfterEach
    void restorePreferences()
    {
        // Cleared afterwards, so later code does not read the property of a directory that has
        // been deleted.
        System.clearProperty("wpicore.preferences");
    }

    /**
     * The http and https proxies use different ports, so the tests can tell which setting reached
     * which place.
     */
    private static BrowserProxySettings recorderProxy()
    {
        BrowserProxySettings settings = new BrowserProxySettings();
        settings.setProxy("http", "127.0.0.1", 8080);
        settings.setProxy("https", "127.0.0.1", 8443);
        return settings;
    }

    @Test
    void chromeIsLaunchedWithTheRecordingProxy()
    {
        Chrome chrome = new Chrome(Chrome.NAME, "?", new File("/usr/bin/chromium"));
        List<String> command = chrome.buildCommand("http://example.com/", recorderProxy());
        assertEquals("/usr/bin/chromium", command.get(0));
        // Both schemes go into one --proxy-server argument as scheme=host:port pairs, joined by
        // ';'.
        assertTrue(command.contains("--proxy-server=http=127.0.0.1:8080;https=127.0.0.1:8443"), command.toString());
        // The URL comes last, after the executable and its options.
        assertEquals("http://example.com/", command.get(command.size() - 1));

        BrowserProxySettings direct = new BrowserProxySettings();
        // Settings with no proxy give an explicit --no-proxy-server flag rather than leaving the
        // flag out.
        assertTrue(chrome.buildCommand("u", direct).contains("--no-proxy-server"));
        // an independent window keeps the browser's own settings
        assertFalse(String.join(" ", chrome.buildCommand("u", null)).contains("proxy"));
    }

    @Test
    void launchedProcessGetsTheProxy() throws Exception
    {
        File out = new File(_dir, "out.txt");
        File script = new File(_dir, "browser.sh");
        // The script writes its http_proxy environment variable and its first argument to out.txt,
        // so the test can see what the launched process received.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$http_proxy $1\" > " + out + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the execute bit, the script could not be started as a process.
        script.setExecutable(true);
        CustomBrowser browser = new CustomBrowser("custom", script.getPath());
        browser.setProxySettings(recorderProxy());
        browser.setCurrentProxySettings(BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
        Process p = browser.displayURL("http://example.com/", BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
        // Waits up to ten seconds for the script to exit, so out.txt is complete before it is
        // read.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1:8080 http://example.com/", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
        // A NoBrowser still returns a non-null process object.
        assertNotNull(new NoBrowser().displayURL("http://example.com/", BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW));
    }

    @Test
    void firefoxSettingsAreSetAndRestored() throws Exception
    {
        // A profile prefs file with a manual proxy, plus one unrelated preference that must
        // survive the edits.
        Files.write(new File(_dir, "prefs.js").toPath(), Arrays.asList(
            "user_pref(\"browser.startup.homepage\", \"about:blank\");",
            "user_pref(\"network.proxy.type\", 1);",
            "user_pref(\"network.proxy.http\", \"corp-proxy\");",
            "user_pref(\"network.proxy.http_port\", 3128);"));
        Mozilla firefox = new Mozilla("Firefox", "?", "/usr/bin/firefox");
        firefox.setProfilePath(_dir.getPath());
        firefox.setPrefsFilename("prefs.js");
        // Read from prefs.js, which gives corp-proxy on port 3128 as the original http proxy.
        BrowserProxySettings original = firefox.getOriginalProxySettings();
        assertEquals("corp-proxy", original.getHttpProxyHost());
        assertEquals(3128, original.getHttpProxyPort());

        // saved before the change, as the launch does
        SavedBrowserConfig saved = new SavedBrowserConfig();
        saved.setBrowser(firefox.getName(), original);
        saved.save();

        firefox.setProxySettings(recorderProxy());
        firefox.setCurrentProxySettings(BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
        // After the recorder proxy is applied, re-reading the profile shows the https port 8443,
        // so prefs.js itself was rewritten, and the homepage preference is kept.
        firefox.reinitializeOriginalProxySettings();
        assertEquals(8443, firefox.getOriginalProxySettings().getHttpsProxyPort());
        assertTrue(new String(Files.readAllBytes(new File(_dir, "prefs.js").toPath()), StandardCharsets.UTF_8).contains("browser.startup.homepage"));

        // restored at the next start from what was saved
        SavedBrowserConfig reopened = new SavedBrowserConfig();
        // open reports that saved settings exist; they are applied with a null current context,
        // and the saved copy is then emptied.
        assertTrue(reopened.open());
        firefox.setProxySettings(reopened.getSettings());
        firefox.setCurrentProxySettings(null);
        reopened.saveEmpty();
        firefox.reinitializeOriginalProxySettings();
        // Re-reading the profile gives settings equivalent to the original corp-proxy ones.
        assertTrue(BrowserProxySettings.equivilentSettings(original, firefox.getOriginalProxySettings()));
        // After saveEmpty, a new config finds nothing to open.
        assertFalse(new SavedBrowserConfig().open());
    }

    @Test
    void browsersAreSavedWithTheirDefaults()
    {
        File store = new File(_dir, "browsers.ser");
        // The manager is backed by the given store file; a second manager on the same file must
        // see the browser and both defaults without an explicit save call.
        BrowserConfigurationManager manager = new BrowserConfigurationManager(store);
        CustomBrowser custom = new CustomBrowser("custom", "/opt/browser");
        manager.addBrowser(custom);
        manager.setDefaultBrowser(custom);
        manager.setWebDriverDefaultBrowser(custom);

        BrowserConfigurationManager reloaded = new BrowserConfigurationManager(store);
        assertEquals(manager.getNumberBrowsers(), reloaded.getNumberBrowsers());
        assertEquals("custom", reloaded.getDefaultBrowser().getName());
        assertEquals("custom", reloaded.getWebDriverDefaultBrowser().getName());

        reloaded.delete(reloaded.getBrowser("custom"));
        // A deletion is followed by saveBrowsers here before the store is read again.
        reloaded.saveBrowsers();
        assertNull(new BrowserConfigurationManager(store).getBrowser("custom"));
    }

    @Test
    void autoDetectOnTheOpenPageIsSavedWithItsEdits() throws Exception
    {
        File store = new File(_dir, "browsers.ser");
        // Seeds the store with a single custom browser, written as a serialized list.
        SerializationUtils.serializeToFile(new ArrayList<Browser>(Arrays.asList(new CustomBrowser("custom", "/opt/browser"))), store);
        BrowserConfigurationManager manager = new BrowserConfigurationManager(store);
        manager.setEditedInPage(true);
        manager.autoDetect(); // finds "no browser" at least
        // While editing in the page, the detected browsers stay in memory only, and the store
        // still holds one browser.
        assertEquals(1, new BrowserConfigurationManager(store).getNumberBrowsers());
        // Reloading drops the unsaved detection, leaving the manager with one browser again.
        manager.reload(); // Cancel
        assertEquals(1, manager.getNumberBrowsers());

        manager.setEditedInPage(false);
        manager.autoDetect();
        // Once editing in the page is off, autoDetect writes its result, so the store matches the
        // manager.
        assertEquals(manager.getNumberBrowsers(), new BrowserConfigurationManager(store).getNumberBrowsers());
    }

    @Test
    void noBrowserNeverCountsAsRunning()
    {
        // this test's own process runs, so a browser of its path counts as running
        String running = ProcessHandle.current().info().command().get();
        assertTrue(ActiveBrowserMonitor.isActive(new CustomBrowser("running", running)));
        // NoBrowser is reported as inactive even while this process runs.
        assertFalse(ActiveBrowserMonitor.isActive(new NoBrowser()));
    }
}
