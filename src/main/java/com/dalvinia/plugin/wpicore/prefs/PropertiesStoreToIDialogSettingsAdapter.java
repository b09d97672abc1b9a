/*
 * Adapts a JFace IDialogSettings section to the PropertiesStore interface. Each getter returns the
 * caller's default when the key is absent, and each setter stores the value under its key with
 * put.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Lets code that keeps settings in a {@link PropertiesStore} read and write a section of the
 * plug-in's dialog settings (used by views to remember their state).
 */
public class PropertiesStoreToIDialogSettingsAdapter implements PropertiesStore
{
    public PropertiesStoreToIDialogSettingsAdapter(IDialogSettings settings)
    {
        _settings = settings;
    }

    public boolean getBooleanProperty(String key, boolean default_value)
    {
        // An absent key reads as null from get, so the default applies. Any stored text other than
        // "true" reads as false.
        return _settings.get(key) == null ? default_value : _settings.getBoolean(key);
    }

    public void setBooleanProperty(String key, boolean value)
    {
        _settings.put(key, value);
    }

    public int getIntProperty(String key, int default_value)
    {
        try
        {
            // The presence check comes first so that a missing key returns the default rather than
            // failing to parse.
            return _settings.get(key) == null ? default_value : _settings.getInt(key);
        }
        catch (NumberFormatException e)
        {
            // Text that doesn't parse as an integer, for example "abc", also yields the default.
            return default_value;
        }
    }

    public void setIntProperty(String key, int value)
    {
        _settings.put(key, value);
    }

    public String getStringProperty(String key, String default_value)
    {
        String value = _settings.get(key);
        // A stored value, even an empty one, is returned as is; only an absent key gives the
        // default.
        return value == null ? default_value : value;
    }

    public void setStringProperty(String key, String value)
    {
        _settings.put(key, value);
    }

    private final IDialogSettings _settings;
}
