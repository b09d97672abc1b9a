/*
 * Base type of the checks that verify steps and step completion run against the page; subclasses
 * give the check and a plain description, and may override getDescription(RealBrowser) to show the
 * values they read.
 */
package com.dalvinia.realbrowsers.model.conditions;

import java.io.Serializable;

import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** A condition checked on the page in the browser (by verify steps and step completion). */
public abstract class Condition implements Serializable
{
    public abstract boolean isSatisfied(RealBrowser browser);

    public abstract String getDescription();

    /** The description with the values the condition reads in the browser. */
    public String getDescription(RealBrowser browser)
    {
        // By default the browser is ignored and the plain description is returned.
        return getDescription();
    }

    @Override
    public String toString()
    {
        return getDescription();
    }

    private static final long serialVersionUID = 1L;
}
