package com.dalvinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Named settings stored as text (java.util.Properties format), read back typed. A typed getter
 * without a default throws NoSuchElementException for a missing key; string getters give null.
 * String arrays are stored as {@link StringUtils#encodeArray} writes them.
 */
public class PropertyMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void clear()
    {
        _values.clear();
    }

    public void load(InputStream in) throws IOException
    {
        try
        {
            Properties p = new Properties();
            p.load(in);
            for (String key : p.stringPropertyNames())
                _values.put(key, p.getProperty(key));
        }
        finally
        {
            in.close();
        }
    }

    /** Adds the settings written by {@link #saveToString}. */
    public void loadFromString(String text)
    {
        if (text == null)
            return;
        Properties p = new Properties();
        try
        {
            p.load(new StringReader(text));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        for (String key : p.stringPropertyNames())
            _values.put(key, p.getProperty(key));
    }

    public String saveToString()
    {
        Properties p = new Properties();
        p.putAll(_values);
        StringWriter out = new StringWriter();
        try
        {
            p.store(out, null);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    public String getString(String key)
    {
        return _values.get(key);
    }

    public void setString(String key, String value)
    {
        if (value == null)
            _values.remove(key);
        else
            _values.put(key, value);
    }

    public int getInt(String key)
    {
        return Integer.parseInt(require(key).trim());
    }

    public void setInt(String key, int value)
    {
        _values.put(key, Integer.toString(value));
    }

    public long getLong(String key, long default_value)
    {
        String value = _values.get(key);
        return value == null ? default_value : Long.parseLong(value.trim());
    }

    public void setLong(String key, long value)
    {
        _values.put(key, Long.toString(value));
    }

    public boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(require(key).trim());
    }

    public void setBoolean(String key, boolean value)
    {
        _values.put(key, Boolean.toString(value));
    }

    /** The array stored under key, or null. */
    public String[] getStringArray(String key)
    {
        String value = _values.get(key);
        return value == null ? null : StringUtils.decodeArray(value);
    }

    public void setStringArray(String key, String[] values)
    {
        _values.put(key, StringUtils.encodeArray(values));
    }

    private String require(String key)
    {
        String value = _values.get(key);
        if (value == null)
            throw new NoSuchElementException(key);
        return value;
    }

    private final TreeMap<String, String> _values = new TreeMap<String, String>();
}
