/*
 * An immutable progress event holding the source, a type from the three constants, a percentage
 * and an optional message, all fixed at construction. The three-argument constructor leaves the
 * message null, and listeners receive the event through iProcessListener.update.
 */
package com.webperfcenter.process;

import java.util.EventObject;

/**
 * Progress of a long process (such as a load test): its phase, how far the phase has got and an
 * optional status message.
 */
public class ProcessEvent extends EventObject
{
    /**
     * The types follow the order a process passes through them; nothing here checks that the type
     * is one of them or that the percentage lies in 0..100.
     */
    public static final int STARTING = 0;
    public static final int RUNNING = 1;
    /** Stopping; at 100 percent finished the process has stopped. */
    public static final int STOPPING = 2;

    public ProcessEvent(Object source, int type, int percent_finished)
    {
        this(source, type, percent_finished, null);
    }

    public ProcessEvent(Object source, int type, int percent_finished, String message)
    {
        super(source);
        _type = type;
        _percent_finished = percent_finished;
        _message = message;
    }

    public int getType()
    {
        return _type;
    }

    public int getPercentFinished()
    {
        return _percent_finished;
    }

    /**
     * @return the status message, or null.
     */
    public String getMessage()
    {
        return _message;
    }

    private final int _type;
    private final int _percent_finished;
    private final String _message;
    private static final long serialVersionUID = 1L;
}
