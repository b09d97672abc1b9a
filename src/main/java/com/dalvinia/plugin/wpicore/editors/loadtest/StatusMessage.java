/*
 * Holds an immutable message with an optional image name, a warning flag, a blocking flag and an
 * optional help file, and its factories fix the allowed combinations. createWarning makes a
 * blocking warning. The bypassable factories make a warning that does not block, with or without
 * help. createInfo makes a message that is neither a warning nor blocking.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.graphics.Image;

/**
 * A validation message shown under the load profile's testcase table. A warning shows in red; a
 * warning blocks the Start button unless it is bypassable; an info never blocks.
 */
public class StatusMessage
{
    private StatusMessage(String text, String image_name, boolean warning, boolean blocking, String help_file)
    {
        _text = text;
        _image_name = image_name;
        _warning = warning;
        _blocking = blocking;
        _help_file = help_file;
    }

    public static StatusMessage createWarning(String text)
    {
        return createWarning(text, null);
    }

    public static StatusMessage createWarning(String text, String image_name)
    {
        return new StatusMessage(text, image_name, true, true, null);
    }

    public static StatusMessage createBypassableWarning(String text, String image_name)
    {
        return createBypassableWarningWithHelp(text, image_name, null);
    }

    public static StatusMessage createBypassableWarningWithHelp(String text, String image_name, String help_file)
    {
        return new StatusMessage(text, image_name, true, false, help_file);
    }

    public static StatusMessage createInfo(String text, String image_name)
    {
        return new StatusMessage(text, image_name, false, false, null);
    }

    public String getText()
    {
        return _text;
    }

    /** @return the image to show beside the text, or null. */
    public Image getImage()
    {
        // The image is looked up in the shared cache on each call rather than held here, and no
        // name means no image.
        return _image_name == null ? null : WPImageCache.getInstance().getImage(_image_name);
    }

    public String getHelpFile()
    {
        return _help_file;
    }

    public boolean isWarning()
    {
        return _warning;
    }

    /** @return true if a load test may still be started while this message shows. */
    public boolean enableTestStartButton()
    {
        // Only messages made by createWarning return false here.
        return !_blocking;
    }

    private final String _text;
    private final String _image_name;
    private final boolean _warning;
    private final boolean _blocking;
    private final String _help_file;
}
