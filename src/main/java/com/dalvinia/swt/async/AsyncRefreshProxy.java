/*
 * Turns calls on any listener interface into a deferred refresh.
 * registerAsyncListenerUntilDisposed wraps a new handler in a proxy of the given type, adds it to
 * a ListenerManager and removes it again when the control is disposed. Every proxied call goes to
 * invoke, which uses the shared _pending flag so that at most one refreshNow of the target is
 * waiting on the control's display at a time.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.util.ListenerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

/**
 * A listener of any interface whose every call just asks a Refreshable to refresh on the display
 * thread. Calls arriving while a refresh is pending are folded into it.
 */
public class AsyncRefreshProxy implements InvocationHandler
{
    /**
     * Adds a proxy of type to manager that refreshes target, and removes it when control is
     * disposed.
     */
    public static <T> void registerAsyncListenerUntilDisposed(Control control, RefreshManager.Refreshable target, final ListenerManager manager, Class<T> type)
    {
        final T proxy = AsyncProxy.create(new AsyncRefreshProxy(control, target), type);
        manager.addTarget(proxy);
        control.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                // The same proxy instance that was added is removed, so the manager stops calling
                // a handler whose control is gone.
                manager.removeTarget(proxy);
            }
        });
    }

    AsyncRefreshProxy(Control control, RefreshManager.Refreshable target)
    {
        _control = control;
        _target = target;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        // A non-null result from AsyncProxy.invokeObjectMethod is returned as is, and no refresh
        // is scheduled for that call.
        Object local = AsyncProxy.invokeObjectMethod(proxy, method, args);
        if (local != null)
            return local;
        // Only the call that flips _pending from false to true posts a runnable; calls arriving
        // before it runs find true and are absorbed by it.
        if (_pending.compareAndSet(false, true))
        {
            AsyncProxy.postIfNotDisposed(_control, new Runnable()
            {
                public void run()
                {
                    // Cleared before refreshNow rather than after, so a call made during the
                    // refresh posts a new one instead of being lost in a refresh already past the
                    // changed data.
                    _pending.set(false);
                    _target.refreshNow();
                }
            });
        }
        // The caller gets AsyncProxy.defaultValue for the method's return type, since the real
        // work happens later on the display thread.
        return AsyncProxy.defaultValue(method.getReturnType());
    }

    private final Control _control;
    private final RefreshManager.Refreshable _target;
    private final AtomicBoolean _pending = new AtomicBoolean();
}
