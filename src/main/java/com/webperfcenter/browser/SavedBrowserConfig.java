/*
 * Keeps one browser name and its settings, written to a single file in the preferences folder as a
 * two-element array (name, then settings) that open reads back in the same order. setBrowser and
 * save record the state before a change; saveEmpty removes the file once nothing is left to
 * restore; and open tells at the next start whether a restore is due.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.io.IOException;

import com.dalvinia.util.SerializationUtils;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * A browser's own proxy settings, saved on disk before they are changed for recording, so they
 * can be restored at the next start when the program ended before restoring them.
 */
public class SavedBrowserConfig
{
    public void setBrowser(String name, BrowserProxySettings settings)
    {
        _browser = name;
        _settings = settings;
    }

    public String getBrowserName()
    {
        return _browser;
    }

    public BrowserProxySettings getSettings()
    {
        return _settings;
    }

    public void save() throws IOException
    {
        SerializationUtils.serializeToFile(new Object[] { _browser, _settings }, file());
    }

    /** Clears the saved settings: nothing is left to restore. */
    public void saveEmpty() throws IOException
    {
        File file = file();
        // If a file exists but cannot be deleted, this throws and the fields stay as they were.
        if (file.exists() && !file.delete())
            throw new IOException("cannot delete " + file);
        _browser = null;
        _settings = null;
    }

    /** Reads the saved settings; false when none are saved. */
    public boolean open()
    {
        File file = file();
        if (!file.exists())
            return false;
        try
        {
            Object[] saved = (Object[])SerializationUtils.deserialize(file, SavedBrowserConfig.class.getClassLoader());
            _browser = (String)saved[0];
            _settings = (BrowserProxySettings)saved[1];
            // A file holding a null name counts as nothing saved, although the fields have already
            // been replaced by what was read.
            return _browser != null;
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            // An unreadable or unexpected file is logged and treated as nothing saved; it is left
            // on disk.
            Debug.log.out("SavedBrowserConfig.open() - unreadable " + file, e);
            return false;
        }
    }

    private static File file()
    {
        return new File(SystemProperties.getPreferencesFile("saved-browser-config.ser"));
    }

    private String _browser;
    private BrowserProxySettings _settings;
}
