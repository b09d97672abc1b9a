package com.dalvinia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown by a call whose answer is not ready yet; the work goes on in the background and the
 * thrower calls {@link #operationCompleted} when it is done, which tells every listener added here
 * (at once, for a listener added after completion).
 */
public class LengthyOperationException extends Exception
{
    public LengthyOperationException()
    {
        super("operation in progress");
    }

    public void addLengthyOperationListener(LengthyOperationListener listener)
    {
        synchronized (_listeners)
        {
            if (!_completed)
            {
                _listeners.add(listener);
                return;
            }
        }
        listener.operationCompleted(_operator, _result);
    }

    public void operationCompleted(Object operator, Object result)
    {
        List<LengthyOperationListener> listeners;
        synchronized (_listeners)
        {
            _completed = true;
            _operator = operator;
            _result = result;
            listeners = new ArrayList<LengthyOperationListener>(_listeners);
            _listeners.clear();
        }
        for (LengthyOperationListener listener : listeners)
        {
            listener.operationCompleted(operator, result);
        }
    }

    private final transient List<LengthyOperationListener> _listeners = new ArrayList<LengthyOperationListener>();
    private transient boolean _completed;
    private transient Object _operator;
    private transient Object _result;
}
