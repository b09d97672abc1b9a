/*
 * Immutable record of one suppressed dialog. Its final fields are set once in the constructor and
 * read directly within the package.
 */
package com.dalvinia.plugin.wpicore.prefs;

/**
 * A dialog the user told not to show again, as read from the RememberChoiceDialog settings: its
 * name, its description and the settings key ("RememberedN") it was read from.
 */
class SuppressedDialog
{
    final String _name;
    final String _description;
    final String _key;

    SuppressedDialog(String name, String description, String key)
    {
        _name = name;
        _description = description;
        _key = key;
    }
}
