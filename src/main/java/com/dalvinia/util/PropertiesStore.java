package com.dalvinia.util;

/**
 * A place to keep named settings, read with a default for a missing one.
 */
public interface PropertiesStore
{
    boolean getBooleanProperty(String key, boolean default_value);

    void setBooleanProperty(String key, boolean value);

    int getIntProperty(String key, int default_value);

    void setIntProperty(String key, int value);

    String getStringProperty(String key, String default_value);

    void setStringProperty(String key, String value);
}
