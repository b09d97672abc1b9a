/*
 * Wraps a Callable. The task runs on the calling thread, the value is returned to the caller, and
 * a handler call is queued on the control's display thread. If the task throws, the exception
 * propagates and the handler is never called.
 */
package com.dalvinia.plugin.wpicore.utils;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Control;

/**
 * A background task whose result is handed to a handler on the display thread of a control,
 * unless the control has been disposed by then.
 */
public class TaskWithDeferredDisplayUpdate<T> implements Callable<T>
{
    private final Callable<T> _task;
    private final TaskCompletionHandler<T> _handler;
    private final Control _control;

    public TaskWithDeferredDisplayUpdate(Callable<T> task, TaskCompletionHandler<T> handler, Control control)
    {
        _task = task;
        _handler = handler;
        _control = control;
    }

    @Override
    public T call() throws Exception
    {
        final T value = _task.call();
        // Skipped when the control is already disposed, since asking a disposed widget for its
        // display throws.
        if (!_control.isDisposed())
        {
            _control.getDisplay().asyncExec(() -> {
                // Checked again because the control can be disposed while the update waits in the
                // queue.
                if (!_control.isDisposed())
                    _handler.handleResult(value);
            });
        }
        return value;
    }
}
