/*
 * Pulls the title part out of a template that marks it with square brackets.
 */
package com.webperfcenter.util;

/**
 * Translated templates that lay out a sentence of editors: "{n}" marks where the n-th editor goes
 * and "[text]" marks the title part, which is where the chooser of the template's choice goes.
 */
public class TranslatableTemplate
{
    /**
     * @return the title part (the text inside the first "[...]"), or the whole template when it has
     *         none.
     */
    public static String getTitleString(String template)
    {
        int start = template.indexOf('[');
        // The search starts after the "[", so a "]" before it doesn't count. If there is no "[",
        // start is -1 and the template is returned whole by the check below. For example, "Choose
        // [a page] for {0}" gives "a page".
        int end = template.indexOf(']', start + 1);
        if (start < 0 || end < 0)
            return template.trim();
        return template.substring(start + 1, end).trim();
    }
}
