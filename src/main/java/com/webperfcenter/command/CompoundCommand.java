/*
 * Runs a fixed list of commands in order as one, and labels the group with a name and target type
 * used only in toString.
 */
package com.webperfcenter.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Several commands on one kind of object, carried out in order as one command. The first failure
 * stops the rest and is thrown.
 */
public class CompoundCommand implements Command
{
    public CompoundCommand(String name, Class<?> target_type, List<? extends Command> commands)
    {
        _name = name;
        _target_type = target_type;
        // Copied, so later changes to the caller's list don't alter this command.
        _commands = new ArrayList<Command>(commands);
    }

    @Override
    public void execute() throws Exception
    {
        // Commands carried out before a failure stay done; nothing here undoes them.
        for (Command command : _commands)
            command.execute();
    }

    @Override
    public String toString()
    {
        // Example: name "Delete", type Object and three commands give "Delete (Object, 3
        // commands)".
        return _name + " (" + _target_type.getSimpleName() + ", " + _commands.size() + " commands)";
    }

    private final String _name;
    private final Class<?> _target_type;
    private final List<Command> _commands;
}
