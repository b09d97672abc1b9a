/*
 * Keeps the single in-memory list of browsers, loaded from a serialized file in the preferences
 * folder and written back with saveBrowsers. On first load, or when the file is missing,
 * unreadable or empty, autoDetect adds browsers found at fixed install paths, plus a NoBrowser
 * entry, and picks a default. The default flags live on the Browser objects and are set only here,
 * which clears them on every other browser. Public methods synchronize on the instance, and
 * getBrowsers hands out a snapshot.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.dalvinia.util.SerializationUtils;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The browsers the user records and replays with: those found on the machine and those he
 * added, with the default ones. They are kept in the preferences folder.
 */
public class BrowserConfigurationManager
{
    /** Where browsers are looked for, by kind. */
    static final List<String> CHROME_PATHS = Arrays.asList("/usr/bin/google-chrome", "/usr/bin/chromium", "/usr/bin/chromium-browser",
        "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome", "C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe",
        "C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe");
    static final List<String> FIREFOX_PATHS = Arrays.asList("/usr/bin/firefox", "/Applications/Firefox.app/Contents/MacOS/firefox",
        "C:\\Program Files\\Mozilla Firefox\\firefox.exe");
    static final String SAFARI_PATH = "/Applications/Safari.app";

    public static synchronized BrowserConfigurationManager getInstance()
    {
        // Created lazily; construction reads the file and may run autoDetect, which can write it.
        if (_instance == null)
            _instance = new BrowserConfigurationManager(new File(SystemProperties.getPreferencesFile("browsers.ser")));
        return _instance;
    }

    @SuppressWarnings("unchecked")
    BrowserConfigurationManager(File store)
    {
        _store = store;
        if (store.exists())
        {
            try
            {
                // A file with the wrong content is logged and ignored, leaving the list empty so
                // autoDetect refills it.
                _browsers.addAll((List<Browser>)SerializationUtils.deserialize(store, getClass().getClassLoader()));
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                Debug.log.out("BrowserConfigurationManager - unreadable " + store, e);
            }
        }
        if (_browsers.isEmpty())
            autoDetect();
    }

    /**
     * Adds the browsers found on the machine that are not listed yet (by path), and "no browser",
     * and saves them; while the Browsers page is open, the page saves them (Apply, OK) or drops them (Cancel).
     */
    public synchronized void autoDetect()
    {
        boolean added = false;
        // All candidates of one kind share a name, and detect rejects a name already listed, so
        // only the first existing path of each kind is added. For example, if the first and second
        // Chrome paths both exist, only the first is taken.
        for (String path : CHROME_PATHS)
            added |= detect(path, new Chrome(Chrome.NAME, "?", new File(path)));
        for (String path : FIREFOX_PATHS)
            added |= detect(path, new Mozilla("Firefox", "?", path));
        if (OSXProxySettings.isOSX())
            added |= detect(SAFARI_PATH, new Safari(SAFARI_PATH));
        // NoBrowser is added only once, however often autoDetect runs.
        boolean none = false;
        for (Browser b : _browsers)
            none |= b instanceof NoBrowser;
        if (!none)
        {
            _browsers.add(new NoBrowser());
            added = true;
        }
        // With no default set, the first browser in the list, which on a fresh list is the first
        // one detected, becomes both system default and user default. From then on, delete refuses
        // to remove it.
        if (getDefaultBrowser() == null && !_browsers.isEmpty())
        {
            _browsers.get(0).setSystemDefault(true);
            setDefaultBrowser(_browsers.get(0));
        }
        // Nothing new means no write. While the page is open, the additions wait for the page to
        // save or reload.
        if (added && !_edited_in_page)
            saveBrowsers();
    }

    private boolean detect(String path, Browser browser)
    {
        // Rejected when the path is missing or already listed by path, or when a listed browser
        // has the candidate's name.
        if (!new File(path).exists() || getBrowserByPath(path) != null)
            return false;
        for (Browser b : _browsers)
            if (b.getName().equals(browser.getName()))
                return false;
        _browsers.add(browser);
        return true;
    }

    private Browser getBrowserByPath(String path)
    {
        for (Browser b : _browsers)
            if (path.equals(b.getPath()))
                return b;
        return null;
    }

    public synchronized List<Browser> getBrowsers()
    {
        // A read-only copy, so callers can iterate while the list changes; the Browser objects
        // themselves are shared.
        return Collections.unmodifiableList(new ArrayList<Browser>(_browsers));
    }

    public synchronized int getNumberBrowsers()
    {
        return _browsers.size();
    }

    /** The browser at the index; null when out of range. */
    public synchronized Browser getBrowser(int index)
    {
        return index >= 0 && index < _browsers.size() ? _browsers.get(index) : null;
    }

    /** The browser of that name; null when none. */
    public synchronized Browser getBrowser(String name)
    {
        for (Browser b : _browsers)
            if (b.getName().equals(name))
                return b;
        return null;
    }

    public synchronized void addBrowser(Browser browser)
    {
        _browsers.add(browser);
    }

    /** Removes the browser; the system's default browser stays. */
    public synchronized void delete(Browser browser)
    {
        // The system default is never removed, so the browser autoDetect chose stays listed.
        // Neither this nor addBrowser saves; saveBrowsers has to follow.
        if (browser.isSystemDefault())
            return;
        _browsers.remove(browser);
        // Deleting the default passes the role to the first remaining browser, so a default exists
        // while any browser does.
        if (browser.getIsDefault() && !_browsers.isEmpty())
            setDefaultBrowser(_browsers.get(0));
    }

    /** The user's default browser; null when none is set. */
    public synchronized Browser getDefaultBrowser()
    {
        for (Browser b : _browsers)
            if (b.getIsDefault())
                return b;
        return null;
    }

    public synchronized void setDefaultBrowser(Browser browser)
    {
        // Passing null, or a browser not in the list, clears the flag on every browser.
        for (Browser b : _browsers)
            b.setIsDefault(b == browser);
    }

    /** The system's default browser, else the user's default. */
    public synchronized Browser getSystemDefaultBrowser()
    {
        for (Browser b : _browsers)
            if (b.isSystemDefault())
                return b;
        return getDefaultBrowser();
    }

    /** The browser stepped testcases replay in by default: the one chosen, else the first that can. */
    public synchronized Browser getWebDriverDefaultBrowser()
    {
        Browser first = null;
        // An explicit choice anywhere in the list wins over an earlier browser that merely
        // supports stepped testcases. With none chosen and none supporting them, the result is
        // null.
        for (Browser b : _browsers)
        {
            if (b.getIsWebDriverDefault())
                return b;
            if (first == null && b.isRealBrowsersSupported())
                first = b;
        }
        return first;
    }

    public synchronized void setWebDriverDefaultBrowser(Browser browser)
    {
        for (Browser b : _browsers)
            b.setIsWebDriverDefault(b == browser);
        // Unlike setDefaultBrowser, this saves at once.
        saveBrowsers();
    }

    /** Whether the Browsers page is open: what autoDetect finds is then saved with the page's edits. */
    public synchronized void setEditedInPage(boolean edited_in_page)
    {
        _edited_in_page = edited_in_page;
    }

    /** Reads the saved browsers again: what was changed and not saved is dropped. */
    public synchronized void reload()
    {
        _browsers.clear();
        // A temporary manager reads the file; if that yields nothing, it runs its own autoDetect,
        // which may save, and its list replaces this one. The Browser objects are new, so ones
        // held from before are no longer in the list.
        _browsers.addAll(new BrowserConfigurationManager(_store)._browsers);
    }

    public synchronized void saveBrowsers()
    {
        try
        {
            // Written as a plain ArrayList copy. Failures are only logged, and callers are not
            // told.
            SerializationUtils.serializeToFile(new ArrayList<Browser>(_browsers), _store);
        }
        catch (IOException e)
        {
            Debug.log.out("BrowserConfigurationManager.saveBrowsers() - cannot write " + _store, e);
        }
    }

    private static BrowserConfigurationManager _instance;

    private final File _store;
    private final List<Browser> _browsers = new ArrayList<Browser>();
    private boolean _edited_in_page;
}
