package com.dalvinia.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.util.Debug;

/**
 * Passes each call made on its implementation ({@link #getImplementation}) of a listener
 * interface on to every registered target, in the order they were added. A target that throws
 * is logged and the others are still called. A call with a result returns the last target's
 * result (null, or zero/false for primitives, when there is no target).
 * Meant for use from one thread; see {@link ConcurrentMethodDispatcher} otherwise.
 */
public class MethodDispatcher implements ListenerManager, InvocationHandler
{
    public MethodDispatcher(Class<?> type)
    {
        _type = type;
        _implementation = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
    }

    /** The object implementing the dispatcher's interface that calls every target. */
    public static Object getImplementation(MethodDispatcher dispatcher)
    {
        return dispatcher._implementation;
    }

    public void addTarget(Object target)
    {
        if (!_type.isInstance(target))
            throw new IllegalArgumentException(target + " is not a " + _type.getName());
        if (!getTargets().contains(target))
            _targets.add(target);
    }

    public void removeTarget(Object target)
    {
        _targets.remove(target);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
        {
            switch (method.getName())
            {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "MethodDispatcher(" + _type.getName() + ")";
            }
        }
        // The listener interface may be package-private in its caller's package.
        method.setAccessible(true);
        Object result = null;
        for (Object target : getTargets())
        {
            try
            {
                result = method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                Debug.log.out("MethodDispatcher - " + method.getName() + " failed in " + target, e.getCause());
            }
        }
        if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
            return defaultValue(method.getReturnType());
        return result;
    }

    /** A snapshot of the targets, safe to iterate while targets are added or removed. */
    protected List<Object> getTargets()
    {
        return new ArrayList<Object>(_targets);
    }

    protected List<Object> createTargetList()
    {
        return new ArrayList<Object>();
    }

    private static Object defaultValue(Class<?> type)
    {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf((char) 0);
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }

    protected final List<Object> _targets = createTargetList();
    private final Class<?> _type;
    private final Object _implementation;
}
