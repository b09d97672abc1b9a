/*
 * A snapshot of process names taken at construction; later changes to the caller's list are not
 * seen.
 */
package com.dalvinia.process;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the processes running at one moment.
 */
public class RunningProcessList
{
    public RunningProcessList(List<String> names)
    {
        _names = new ArrayList<String>(names);
    }

    /** True when some process name contains the text (ignoring case). */
    public boolean containsProcessNameContaining(String text)
    {
        // An empty text matches every name, so the answer is true whenever the list is not empty.
        String t = text.toLowerCase();
        for (String name : _names)
        {
            if (name.toLowerCase().contains(t))
                return true;
        }
        return false;
    }

    private final List<String> _names;
}
