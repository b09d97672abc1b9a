/*
 * Holds a testcase's recorded events in the order they were added and finds one by id for the
 * steps that refer to it. The lookup is a linear scan that returns the first match, so if ids
 * repeat, the earliest event added wins.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The events recorded for a stepped testcase; its steps refer to them by id. */
public class BrowserRecording implements Serializable
{
    public void add(RecordedBrowserEvent event)
    {
        _events.add(event);
    }

    /** The event with the id; null when there is none. */
    public RecordedBrowserEvent getEvent(int id)
    {
        for (RecordedBrowserEvent event : _events)
            if (event.id == id)
                return event;
        return null;
    }

    private static final long serialVersionUID = 1L;

    private final List<RecordedBrowserEvent> _events = new ArrayList<RecordedBrowserEvent>();
}
