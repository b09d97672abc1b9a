/*
 * Adapts a JFace IPreferenceStore to the PropertiesStore interface, returning the caller's default
 * for keys the store doesn't contain and writing with setValue.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Lets engine code that keeps settings in a {@link PropertiesStore} read and write the plug-in's
 * preference store.
 */
public class PropertiesStoreToIPreferenceStoreAdapter implements PropertiesStore
{
    public PropertiesStoreToIPreferenceStoreAdapter(IPreferenceStore store)
    {
        _store = store;
    }

    public boolean getBooleanProperty(String key, boolean default_value)
    {
        // The store's own getters give false, 0 or an empty string for an unknown key. Checking
        // contains first lets the caller's default apply instead.
        return _store.contains(key) ? _store.getBoolean(key) : default_value;
    }

    public void setBooleanProperty(String key, boolean value)
    {
        // Writes the current value, which the store then reports through contains.
        _store.setValue(key, value);
    }

    public int getIntProperty(String key, int default_value)
    {
        return _store.contains(key) ? _store.getInt(key) : default_value;
    }

    public void setIntProperty(String key, int value)
    {
        _store.setValue(key, value);
    }

    public String getStringProperty(String key, String default_value)
    {
        return _store.contains(key) ? _store.getString(key) : default_value;
    }

    public void setStringProperty(String key, String value)
    {
        _store.setValue(key, value);
    }

    private final IPreferenceStore _store;
}
