/*
 * Creates threads from settings that can change at any time; each new thread reads the current
 * settings and takes the next number from a shared counter.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads with the configured group, name prefix (followed by a count), priority and
 * daemon flag; a setting left unset (null) keeps the new thread's inherited value.
 */
public class SimpleThreadFactory implements ThreadFactory
{
    public Thread newThread(Runnable r)
    {
        // Numbering starts at 1 and never resets, even when the prefix changes:
        // "SimpleThreadFactory 1", "SimpleThreadFactory 2".
        Thread t = new Thread(_group, r, _prefix + _count.incrementAndGet());
        if (_daemon != null)
            t.setDaemon(_daemon);
        // Thread.setPriority caps the value at the thread group's maximum and throws for values
        // outside the Thread priority range.
        if (_priority != null)
            t.setPriority(_priority);
        return t;
    }

    public void setDaemon(Boolean daemon)
    {
        _daemon = daemon;
    }

    public void setPriority(int priority)
    {
        _priority = priority;
    }

    public void setThreadGroup(ThreadGroup group)
    {
        _group = group;
    }

    public void setThreadNamePrefix(String prefix)
    {
        _prefix = prefix;
    }

    /**
     * These fields are volatile so settings made on one thread are seen by newThread on another; a
     * null group leaves the choice of group to Thread.
     */
    private volatile ThreadGroup _group;
    private volatile String _prefix = "SimpleThreadFactory ";
    private volatile Boolean _daemon;
    private volatile Integer _priority;
    private final AtomicInteger _count = new AtomicInteger();
}
