/*
 * An Action whose run calls the Runnable given at construction; a second constructor also sets the
 * action's label text.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;

/**
 * An Action that runs a Runnable.
 */
public class RunnerAction extends Action
{
    public RunnerAction(Runnable runner)
    {
        _runner = runner;
    }

    public RunnerAction(String text, Runnable runner)
    {
        super(text);
        _runner = runner;
    }

    @Override
    public void run()
    {
        _runner.run();
    }

    private final Runnable _runner;
}
