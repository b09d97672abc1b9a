/*
 * Immutable verdict with two flags and a reason. toString checks revoked first, so a result that
 * is both revoked and invalid prints as "revoked: " plus the reason.
 */
package com.peltanor.portal.common.database;

/**
 * The portal's verdict on a licence.
 */
public class ValidationResult
{
    public final boolean _invalid;
    public final boolean _revoked;
    public final String _reason;

    public ValidationResult(boolean invalid, boolean revoked, String reason)
    {
        _invalid = invalid;
        _revoked = revoked;
        _reason = reason;
    }

    public String toString()
    {
        return _revoked ? "revoked: " + _reason : _invalid ? "invalid: " + _reason : "valid";
    }
}
