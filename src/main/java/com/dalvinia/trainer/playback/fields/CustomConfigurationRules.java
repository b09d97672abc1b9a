/*
 * Derives defaults for detection rules stored as preference files: a name taken from the file's
 * URL and starting properties read from the file's source.
 */
package com.dalvinia.trainer.playback.fields;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import com.dalvinia.filing.PreferenceFile;

/**
 * Detection rules supplied as preference files: their default properties and default names.
 */
public class CustomConfigurationRules
{
    /** The name of a rule without one: its file name without the extension. */
    public static String getDefaultDetectorName(URL source)
    {
        if (source == null)
            return null;
        String path = source.getPath();
        // A path ending in "/rules/login.xml" gives "login". A name whose only dot is its first
        // character, such as ".rules", is kept whole, and a null URL gives null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The properties a rule starts from: those of its preference file as shipped, if any. */
    public static Properties createDefaultRuleProperties(PreferenceFile file)
    {
        Properties props = new Properties();
        if (file == null || file.getSource() == null)
            return props;
        try (InputStream in = file.getSource().openStream())
        {
            props.load(in);
        }
        catch (IOException e)
        {
            // a rule whose file can't be read starts empty
        }
        return props;
    }
}
