/*
 * Serializable record of one browser event: a numeric id, the event's type and its target
 * element's locator values. WebDriverEventCollector passes load, click, select or change as the
 * type, with a null target for loads.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.Map;

/** An event recorded in the browser: what the user did, and on which element. */
public class RecordedBrowserEvent implements Serializable
{
    public RecordedBrowserEvent(int id, String type, Map<String, String> target_element)
    {
        this.id = id;
        this.type = type;
        this.target_element = target_element;
    }

    public final int id;
    /** The DOM event type: click, change, keypress... */
    public final String type;
    /** The target's locator values keyed by locator kind (id, name, link, css, xpath); null for none. */
    public final Map<String, String> target_element;

    private static final long serialVersionUID = 1L;
}
