package com.dalvinia.realbrowsers.model.conditions;

import java.io.Serializable;

import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** A condition checked on the page in the browser (by verify steps and step completion). */
public abstract class Condition implements Serializable
{
    public abstract boolean isSatisfied(RealBrowser browser);

    public abstract String getDescription();

    @Override
    public String toString()
    {
        return getDescription();
    }

    private static final long serialVersionUID = 1L;
}
