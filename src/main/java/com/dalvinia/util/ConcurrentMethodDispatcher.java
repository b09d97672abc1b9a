/*
 * A MethodDispatcher whose target list is copy-on-write, so a dispatch iterates over a snapshot
 * while targets change. addTarget holds the list's lock around the inherited add.
 */
package com.dalvinia.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link MethodDispatcher} whose targets may be added, removed and called from any thread;
 * each call reaches the targets registered when it started, on the calling thread.
 */
public class ConcurrentMethodDispatcher extends MethodDispatcher
{
    public ConcurrentMethodDispatcher(Class<?> type)
    {
        super(type);
    }

    @Override
    public void addTarget(Object target)
    {
        synchronized (_targets)
        {
            super.addTarget(target);
        }
    }

    @Override
    protected List<Object> getTargets()
    {
        return _targets;
    }

    @Override
    protected List<Object> createTargetList()
    {
        // CopyOnWriteArrayList copies on every change, so iterations already running keep seeing
        // the targets present when they started.
        return new CopyOnWriteArrayList<Object>();
    }
}
