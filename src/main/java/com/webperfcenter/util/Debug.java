/*
 * Gives the program one shared debug log whose entries carry a timestamp and the calling thread's
 * name. Subclasses decide where a finished entry goes by implementing write. Each out overload
 * builds the whole entry first, stack trace or thread dump included, and hands it to write in a
 * single call, so a multi-line entry arrives as one string.
 */
package com.webperfcenter.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application's debug log. All debug output goes through the shared {@link #log}, which is a
 * {@link FileAndConsoleLogger} unless replaced.
 */
public abstract class Debug
{
    /**
     * The shared log.
     */
    public static Debug log = FileAndConsoleLogger.createDefault();

    /**
     * Writes one line, stamped with the time and thread.
     */
    public void out(String message)
    {
        write(stamp() + message);
    }

    /**
     * Writes a message followed by the stack trace of the throwable.
     */
    public void out(String message, Throwable t)
    {
        // The trace starts on a new line below the stamped message; a null throwable adds nothing
        // after that line break.
        write(stamp() + message + System.lineSeparator() + stackTrace(t));
    }

    /**
     * Writes the stack trace of the throwable.
     */
    public void out(Throwable t)
    {
        // String.valueOf gives the throwable's toString as the message, or "null" when it is null.
        out(String.valueOf(t), t);
    }

    /**
     * Writes the stacks of all live threads, with the locks they hold and wait for.
     */
    public void dumpThreads()
    {
        StringBuilder buffer = new StringBuilder("Thread dump:").append(System.lineSeparator());
        // Both flags ask for locked monitors and ownable synchronizers, so the dump shows lock
        // ownership as well as stacks.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
        {
            buffer.append(info.getThreadName()).append(" (").append(info.getThreadState()).append(')');
            if (info.getLockName() != null)
                buffer.append(" waiting on ").append(info.getLockName()).append(" held by ").append(info.getLockOwnerName());
            buffer.append(System.lineSeparator());
            for (StackTraceElement element : info.getStackTrace())
                buffer.append("    at ").append(element).append(System.lineSeparator());
        }
        out(buffer.toString());
    }

    /**
     * Writes one complete entry (may span several lines).
     */
    protected abstract void write(String entry);

    private static String stamp()
    {
        // A new formatter is built on every call because SimpleDateFormat instances can't be
        // shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + Thread.currentThread().getName() + "] ";
    }

    private static String stackTrace(Throwable t)
    {
        // Lets out(message, null) log just the message.
        if (t == null)
            return "";
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
