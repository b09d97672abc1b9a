package com.dalvinia.util;

/**
 * Helpers to present and search exception chains.
 */
public class ExceptionUtils
{
    /**
     * The message to show a user: that of the first exception in the chain with its own message
     * (wrappers such as InvocationTargetException have none, or only their cause's toString()),
     * else the class name of the innermost exception.
     */
    public static String getMessageForUser(Throwable t)
    {
        Throwable last = t;
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
        {
            String message = c.getLocalizedMessage();
            if (message != null && message.length() > 0
                && (c.getCause() == null || !message.equals(c.getCause().toString())))
                return message;
            last = c;
        }
        return last.getClass().getSimpleName();
    }

    /** The first exception in the cause chain (t included) of the given type, or null. */
    public static Throwable findCause(Throwable t, Class<? extends Throwable> type)
    {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
        {
            if (type.isInstance(c))
                return c;
        }
        return null;
    }
}
