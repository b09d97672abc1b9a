/*
 * The order of declaration matters: PrivilegeManager compares forms with compareTo, so a later
 * constant outranks an earlier one.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.TextFactory;

/**
 * Kinds of support a licence entitles to, from least to most.
 */
public enum SupportForm
{
    COMMUNITY, DEMO, BASIC, PREMIUM;

    public static String getDisplayName(SupportForm form)
    {
        return TextFactory.getText("SupportForm." + form.name());
    }
}
