/*
 * Pairs a support kind with an optional end date; the best-support query keeps only statuses that
 * are current.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * A kind of support and until when it lasts (null: no expiration).
 */
public class SupportStatus<T extends Enum<T>>
{
    private final T _type;
    private final Date _expiration;

    public SupportStatus(T type, Date expiration)
    {
        _type = type;
        _expiration = expiration;
    }

    public T getSupportType()
    {
        return _type;
    }

    public Date getExpiration()
    {
        return _expiration;
    }

    /** @return whether this status is current: no expiration, or one still ahead. */
    public boolean isCurrent()
    {
        // A date equal to now already counts as past, because after is strict.
        return _expiration == null || _expiration.after(new Date());
    }
}
