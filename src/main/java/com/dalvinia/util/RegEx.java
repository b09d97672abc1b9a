package com.dalvinia.util;

import java.util.regex.Pattern;

/**
 * Prepared regular expressions.
 */
public class RegEx
{
    /**
     * Matches one whole e-mail address with a global domain: local part, '@', and at least two
     * dot-separated labels ending in a top-level domain of two or more letters.
     */
    public static Pattern createEmailSingleGlobalAddressValidator()
    {
        return Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    }
}
