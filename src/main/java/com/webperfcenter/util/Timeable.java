/*
 * A timeable element that can report a baseline duration, whether its duration is predicted, and
 * whether timing is still going on.
 */
package com.webperfcenter.util;

import java.util.concurrent.TimeUnit;

/**
 * A timed element whose duration may be predicted from a baseline rather than measured.
 */
public interface Timeable extends iTimeable
{
    /**
     * @return true when the duration is an estimate, not a measurement.
     */
    boolean durationIsPredicted();

    /**
     * Returns the baseline duration in the requested unit.
     */
    long getBaselineDuration(TimeUnit unit);

    /**
     * @return true while the element is being timed.
     */
    boolean isActive();
}
