/*
 * Serves user-visible texts from a UTF-8 properties resource that is loaded once, on first use,
 * into a single shared instance. The static getters all go through getDefaultFactory, and a key
 * with no text comes back as a visible marker rather than null. getUnifiedBundle wraps the same
 * properties as a ResourceBundle.
 */
package com.webperfcenter.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The user-visible texts, looked up by key in {@code text.properties} beside this class. A key
 * with no text gives "(Key){Missing Text Resource}" so the gap shows without breaking the caller.
 */
public class TextFactory
{
    public static final String MISSING_SUFFIX = "{Missing Text Resource}";

    /**
     * @return the text for the key, or the missing-text marker.
     */
    public static String getText(String key)
    {
        String text = getDefaultFactory()._texts.getProperty(key);
        // For a key "x" with no text the result is "(x){Missing Text Resource}".
        return text != null ? text : "(" + key + ")" + MISSING_SUFFIX;
    }

    /**
     * @return the text for the key, as a {@link MessageFormat} pattern filled with the arguments
     *         (without arguments, the text as it is).
     */
    public static String getText(String key, Object... args)
    {
        String text = getDefaultFactory()._texts.getProperty(key);
        if (text == null)
            return "(" + key + ")" + MISSING_SUFFIX;
        // With no arguments the text is returned raw, so quotes and braces in it are not treated
        // as MessageFormat syntax.
        if (args == null || args.length == 0)
            return text;
        try
        {
            // For example, the text "Saved {0} files" with the argument 3 gives "Saved 3 files".
            return MessageFormat.format(text, args);
        }
        catch (IllegalArgumentException e)
        {
            // A malformed pattern is logged and the unfilled text is returned, so callers still
            // get something to show.
            Debug.log.out("TextFactory - text of " + key + " is not a valid pattern", e);
            return text;
        }
    }

    /**
     * @return the texts for each of the keys, in order.
     */
    public static String[] getTextForAll(String[] keys)
    {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            texts[i] = getText(keys[i]);
        return texts;
    }

    public static boolean isTextExists(String key)
    {
        return getDefaultFactory()._texts.getProperty(key) != null;
    }

    /**
     * @return the text for the key, to be filled with parameters later.
     */
    public static TranslatableText getTranslatableText(String key)
    {
        // The lookup is deferred until the text's toString is called.
        return new TranslatableText(key);
    }

    public static synchronized TextFactory getDefaultFactory()
    {
        // Synchronized so that concurrent first callers load the resource only once.
        if (_default == null)
            _default = new TextFactory("text.properties");
        return _default;
    }

    /**
     * @return all texts as one resource bundle, for Eclipse APIs that read their labels from a
     *         bundle by key prefix.
     */
    public ResourceBundle getUnifiedBundle()
    {
        return new ResourceBundle()
        {
            @Override
            protected Object handleGetObject(String key)
            {
                // A missing key returns null, so the bundle's getObject reports it as missing.
                return _texts.getProperty(key);
            }

            @Override
            public Enumeration<String> getKeys()
            {
                return Collections.enumeration(_texts.stringPropertyNames());
            }
        };
    }

    private TextFactory(String resource)
    {
        // The resource name is relative to this class's package.
        try (InputStream in = TextFactory.class.getResourceAsStream(resource))
        {
            // Reading through a UTF-8 reader lets the file hold non-ASCII text without escapes.
            if (in != null)
                _texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            else
                Debug.log.out("TextFactory - text resource not found: " + resource);
        }
        catch (IOException e)
        {
            Debug.log.out("TextFactory - unable to read text resource " + resource, e);
        }
    }

    private static TextFactory _default;
    private final Properties _texts = new Properties();
}
