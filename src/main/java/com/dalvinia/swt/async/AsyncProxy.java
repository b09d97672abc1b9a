/*
 * Builds dynamic proxies of an interface whose calls are handed to a display thread through
 * asyncExec. invoke answers Object methods itself, wraps every other call in a Runnable that
 * reflectively calls the target, posts it, and returns a default value at once. With a widget, the
 * call is dropped if the widget is disposed either at posting or when it runs; without a widget,
 * it is dropped only if the display is already disposed.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.dalvinia.util.ListenerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Wraps a listener in a proxy of its interface whose calls are handed to the display thread.
 * Calls return at once (with a default value for non-void methods); equals, hashCode and
 * toString are answered by the proxy itself so it can be registered and removed from sets.
 */
public class AsyncProxy implements InvocationHandler
{
    /** Every call of the proxy runs on display's thread. */
    public static <T> T createAsyncProxy(Display display, T target, Class<T> type)
    {
        return create(new AsyncProxy(display, null, target), type);
    }

    /** Every call of the proxy runs on the widget's display thread, unless the widget is disposed. */
    public static <T> T createUndisposedAsyncProxy(Widget widget, T target, Class<T> type)
    {
        return create(new AsyncProxy(widget.getDisplay(), widget, target), type);
    }

    /**
     * Adds an async proxy of listener to manager, and removes it again when disposer is disposed.
     */
    public static <T> void registerAsyncListenerUntilDisposed(T listener, final ListenerManager manager, Widget disposer, Class<T> type)
    {
        // The same proxy instance is added and later removed; identity-based equals lets the
        // manager find it again.
        final T proxy = createUndisposedAsyncProxy(disposer, listener, type);
        manager.addTarget(proxy);
        disposer.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                manager.removeTarget(proxy);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T create(InvocationHandler handler, Class<T> type)
    {
        // The interface's own class loader is used so the proxy class can see it. type must be an
        // interface.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    AsyncProxy(Display display, Widget widget, Object target)
    {
        _display = display;
        _widget = widget;
        _target = target;
    }

    public Object invoke(Object proxy, final Method method, final Object[] args)
    {
        // Object methods must be answered at once, because set lookups need equals and hashCode.
        // For those methods the result is never null.
        Object local = invokeObjectMethod(proxy, method, args);
        if (local != null)
            return local;

        Runnable call = new Runnable()
        {
            public void run()
            {
                try
                {
                    // This lets a public method of a non-public interface be invoked.
                    method.setAccessible(true);
                    method.invoke(_target, args);
                }
                catch (InvocationTargetException e)
                {
                    // Exceptions thrown by the target can only be logged, since the caller has
                    // already returned.
                    Debug.log.out("AsyncProxy - " + method.getName() + " threw", e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    Debug.log.out("AsyncProxy - cannot call " + method.getName(), e);
                }
            }
        };
        if (_widget != null)
            postIfNotDisposed(_widget, call);
        else if (!_display.isDisposed())
            _display.asyncExec(call);
        // The caller never sees the target's result. For example, an int method returns 0 and a
        // boolean method returns false.
        return defaultValue(method.getReturnType());
    }

    /** Posts r to the widget's display thread; it runs only if the widget is still alive then. */
    static void postIfNotDisposed(final Widget widget, final Runnable r)
    {
        try
        {
            if (!widget.isDisposed())
                widget.getDisplay().asyncExec(() ->
                {
                    // The widget is checked again because it can be disposed between posting and
                    // running.
                    if (!widget.isDisposed())
                        r.run();
                });
        }
        catch (SWTException e)
        {
            // A widget disposed after the first check throws ERROR_WIDGET_DISPOSED, which is
            // ignored. Other SWT errors are rethrown.
            if (e.code != SWT.ERROR_WIDGET_DISPOSED)
                throw e;
        }
    }

    /** Answers equals/hashCode/toString for the proxy; null for any other method. */
    static Object invokeObjectMethod(Object proxy, Method method, Object[] args)
    {
        if (method.getDeclaringClass() != Object.class)
            return null;
        switch (method.getName())
        {
            case "equals":
                // This compares identity, so a proxy equals only itself and never its target.
                return Boolean.valueOf(proxy == args[0]);
            case "hashCode":
                return Integer.valueOf(System.identityHashCode(proxy));
            default:
                // Only equals, hashCode and toString of Object reach a proxy handler, so this
                // branch is toString.
                return "AsyncProxy@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    static Object defaultValue(Class<?> type)
    {
        // Reference and void returns may be null. A null for a primitive return would fail on
        // unboxing, hence a zero for each primitive type.
        if (!type.isPrimitive() || type == void.class)
            return null;
        if (type == boolean.class)
            return Boolean.FALSE;
        if (type == char.class)
            return Character.valueOf((char) 0);
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        if (type == double.class)
            return 0d;
        if (type == float.class)
            return 0f;
        if (type == short.class)
            return (short) 0;
        return (byte) 0;
    }

    private final Display _display;
    private final Widget _widget;
    private final Object _target;
}
