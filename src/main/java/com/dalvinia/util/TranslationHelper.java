/*
 * Builds the candidate file names for a translated resource, from the most specific locale variant
 * down to the untranslated path, so a caller can try them in order.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the translated variants of a resource file.
 */
public class TranslationHelper
{
    /**
     * The names to try for a resource in the default locale, most specific first, ending with the
     * plain name: for "help/intro.html" in de_CH, "help/intro_de_CH.html", "help/intro_de.html",
     * "help/intro.html".
     */
    public static List<String> calculateLocaleSpecificFilenames(String path)
    {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot counts only when it comes after the last slash, so for "v1.2/readme" the stem is
        // the whole path and the extension is empty.
        String stem = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        Locale locale = Locale.getDefault();
        List<String> names = new ArrayList<String>();
        // A locale without a country skips this first name; the root locale, which has no language
        // either, yields only the plain path.
        if (!locale.getCountry().isEmpty())
            names.add(stem + "_" + locale.getLanguage() + "_" + locale.getCountry() + ext);
        if (!locale.getLanguage().isEmpty())
            names.add(stem + "_" + locale.getLanguage() + ext);
        names.add(path);
        return names;
    }
}
