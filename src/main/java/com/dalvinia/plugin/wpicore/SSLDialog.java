/*
 * Process-wide holder of the workbench, stored on a single instance through a synchronized setter.
 */
package com.dalvinia.plugin.wpicore;

import org.eclipse.ui.IWorkbench;

/**
 * Keeps the workbench so that SSL prompts raised by components without a UI context of their
 * own can find a shell.
 */
public class SSLDialog
{
    public static SSLDialog getInstance()
    {
        return INSTANCE;
    }

    public synchronized void setWorkbench(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final SSLDialog INSTANCE = new SSLDialog();
    private IWorkbench _workbench;
}
