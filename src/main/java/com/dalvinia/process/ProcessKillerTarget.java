/*
 * Describes the executable whose processes are to be stopped and whether to stop them forcefully;
 * only the forceful flag can change after construction.
 */
package com.dalvinia.process;

import java.io.File;

/**
 * Which processes to end: those running the given executable; forceful means killed at once
 * rather than asked to close.
 */
public class ProcessKillerTarget implements Cloneable
{
    public ProcessKillerTarget(File executable, boolean forceful)
    {
        _executable = executable;
        _forceful = forceful;
    }

    public File getExecutable()
    {
        return _executable;
    }

    public boolean isForceful()
    {
        return _forceful;
    }

    public void setForceful(boolean forceful)
    {
        _forceful = forceful;
    }

    @Override
    public ProcessKillerTarget clone()
    {
        // Builds a new target sharing the same File, so changing the forceful flag on the copy
        // leaves the original as it was.
        return new ProcessKillerTarget(_executable, _forceful);
    }

    private final File _executable;
    private boolean _forceful;
}
