/*
 * Checks how AbstractMultipleOperation drives a list of child operations. Each child made by op
 * records its execute and undo calls in one shared log, so the order of calls can be compared as a
 * list of strings. Each child also returns a status of the chosen severity, so the combined result
 * can be checked.
 */
package com.dalvinia.plugin.wpicore.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class AbstractMultipleOperationTest
{
    /**
     * Starts empty for every test, since JUnit makes a new instance of the class for each test
     * method by default.
     */
    private final List<String> _log = new ArrayList<>();

    private IUndoableOperation op(String name, int severity)
    {
        return new AbstractOperation(name)
        {
            public IStatus execute(IProgressMonitor monitor, IAdaptable info)
            {
                _log.add("do " + name);
                return new Status(severity, "test", name);
            }

            public IStatus redo(IProgressMonitor monitor, IAdaptable info)
            {
                // Redo runs execute again, so a redone child logs a do entry, not an entry of its
                // own.
                return execute(monitor, info);
            }

            public IStatus undo(IProgressMonitor monitor, IAdaptable info)
            {
                _log.add("undo " + name);
                return Status.OK_STATUS;
            }
        };
    }

    @Test
    void executesInOrderAndUndoesInReverse() throws Exception
    {
        AbstractMultipleOperation all = new AbstractMultipleOperation("all",
            List.of(op("a", IStatus.OK), op("b", IStatus.WARNING)));
        // OK then WARNING gives WARNING: the combined status takes the worse of the two
        // severities.
        assertEquals(IStatus.WARNING, all.execute(null, null).getSeverity());
        all.undo(null, null);
        assertEquals(List.of("do a", "do b", "undo b", "undo a"), _log);
    }

    @Test
    void stopsAtTheFirstError() throws Exception
    {
        AbstractMultipleOperation all = new AbstractMultipleOperation("all",
            List.of(op("a", IStatus.ERROR), op("b", IStatus.OK)));
        assertEquals(IStatus.ERROR, all.execute(null, null).getSeverity());
        assertEquals(List.of("do a"), _log);
    }
}
