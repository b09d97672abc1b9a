/*
 * Collects what is shown to the user about one error. Text fields are set through the constructors
 * or setters, and ExternalAction links are added by callers through the live list from getActions.
 * The help file and image fields have no setter here and start as null.
 */
package com.dalvinia.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An error as shown to the user: a title, a short and a long description, the technical detail,
 * suggested solutions, and optionally a help page, a banner image and links to act on.
 */
public class DetailedError
{
    /** A link offered as a button next to the error. */
    public static class ExternalAction
    {
        public ExternalAction(String description, URL destination)
        {
            _description = description;
            _destination = destination;
        }

        public String getDescription()
        {
            return _description;
        }

        public URL getDestination()
        {
            return _destination;
        }

        private final String _description;
        private final URL _destination;
    }

    /**
     * Only the description is set; the title and other texts stay null and the solutions stay
     * empty.
     */
    public DetailedError(String description)
    {
        _description = description;
    }

    public DetailedError(String title, String description, String long_description, String detailed_description, String[] solutions)
    {
        _title = title;
        _description = description;
        _long_description = long_description;
        _detailed_description = detailed_description;
        // A null solutions array becomes empty, so getSolutions never returns null.
        _solutions = solutions != null ? solutions : new String[0];
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getLongDescription()
    {
        return _long_description;
    }

    public void setLongDescription(String long_description)
    {
        _long_description = long_description;
    }

    public String getDetailedDescription()
    {
        return _detailed_description;
    }

    public void setDetailedDescription(String detailed_description)
    {
        _detailed_description = detailed_description;
    }

    public String[] getSolutions()
    {
        // Returns the array itself, so changes the caller makes show up in this error.
        return _solutions;
    }

    /** Makes the given text the only solution. */
    public void setSolution(String solution)
    {
        // Replaces any earlier solutions.
        _solutions = new String[] { solution };
    }

    public String getHelpFile()
    {
        return _help_file;
    }

    public String getImageName()
    {
        return _image_name;
    }

    public String getImageTip()
    {
        return _image_tip;
    }

    public String getImageUrl()
    {
        return _image_url;
    }

    public List<ExternalAction> getActions()
    {
        // The live list; adding to it is the only way to attach an action.
        return _actions;
    }

    @Override
    public String toString()
    {
        // A null title, as left by the one-argument constructor, prints as "null: ".
        return _title + ": " + _description;
    }

    private String _title;
    private String _description;
    private String _long_description;
    private String _detailed_description;
    /**
     * Starts empty rather than null, which the one-argument constructor relies on.
     */
    private String[] _solutions = new String[0];
    private String _help_file;
    private String _image_name;
    private String _image_tip;
    private String _image_url;
    private final List<ExternalAction> _actions = new ArrayList<ExternalAction>();
}
