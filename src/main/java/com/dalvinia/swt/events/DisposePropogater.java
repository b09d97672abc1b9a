package com.dalvinia.swt.events;

import com.dalvinia.swt.Disposable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Implementation for de-encapsulation in SWT. Suppose class Outer wraps class Inner and it is useful to dispose of
 * Outer when Inner is disposed.
 * 
 * Usage: within Outer's constructor: inner.addDisposeListener(new DisposePropogater(this));
 * 
 * @see Disposable
 */
public class DisposePropogater implements DisposeListener
  {
    private final Disposable _target;


    public DisposePropogater(Disposable target)
      {
        // Rejecting null here fails at construction instead of later, when the widget is disposed.
        Assert.isNotNull(target);
        _target = target;
      }


    /**
     * Disposes the target once for each dispose event received from any widget this listener is
     * attached to.
     */
    public void widgetDisposed(DisposeEvent e)
      {
        _target.dispose();
      }

  }
