/*
 * Event telling listeners that its source's state changed; it carries only the source.
 */
package com.webperfcenter.util;

import java.util.EventObject;

/**
 * The state of the source changed.
 */
public class StateChangeEvent extends EventObject
{
    public StateChangeEvent(Object source)
    {
        super(source);
    }

    private static final long serialVersionUID = 1L;
}
