/*
 * Holds a fixed message and its type, normally one of the IMessageProvider constants such as NONE,
 * INFORMATION, WARNING or ERROR.
 */
package com.dalvinia.jface;

import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * A fixed message and its IMessageProvider type.
 */
public class SimpleMessageProvider implements IMessageProvider
{
    public SimpleMessageProvider(String message, int type)
    {
        _message = message;
        _type = type;
    }

    public String getMessage()
    {
        return _message;
    }

    public int getMessageType()
    {
        return _type;
    }

    private final String _message;
    private final int _type;
}
