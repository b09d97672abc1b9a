/*
 * Compares two strings read from the page, as text for the first five kinds and as decimal numbers
 * for LESS_THAN and GREATER_THAN, and looks up the wording of each kind.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.webperfcenter.util.TextFactory;

/** How the two sides of a comparison condition compare (as text, or as numbers for the orderings). */
public enum BinaryComparison
{
    EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, MATCHES_REGEX, LESS_THAN, GREATER_THAN;

    public boolean compare(String lhs, String rhs)
    {
        switch (this)
        {
            case EQUALS:
                // Exact and case-sensitive; a null left side throws NullPointerException here and
                // in every case below.
                return lhs.equals(rhs);
            case CONTAINS:
                return lhs.contains(rhs);
            case STARTS_WITH:
                return lhs.startsWith(rhs);
            case ENDS_WITH:
                return lhs.endsWith(rhs);
            case MATCHES_REGEX:
                // The whole left side must match the pattern, e.g. "abc" matches "a.c" but not
                // "b"; a malformed pattern throws PatternSyntaxException.
                return lhs.matches(rhs);
            case LESS_THAN:
                // Spaces around the numbers are trimmed, e.g. "10 " against "9" compares 10.0 <
                // 9.0 and gives false; text that is not a number throws NumberFormatException.
                return Double.parseDouble(lhs.trim()) < Double.parseDouble(rhs.trim());
            default:
                // Every kind without its own case lands here and compares as GREATER_THAN.
                return Double.parseDouble(lhs.trim()) > Double.parseDouble(rhs.trim());
        }
    }

    /** The template naming the comparison, "{0}" and "{1}" for the sides; worded "not" when inverted. */
    public String getTranslatableString(boolean inverted)
    {
        // Keys are "BinaryComparison.NAME", with ".not" appended when inverted.
        return TextFactory.getText("BinaryComparison." + name() + (inverted ? ".not" : ""));
    }
}
