/*
 * Wraps a DurationWidget so each selection the user makes reaches a ChangeListener as a Duration.
 * getControl gives null until createControl has run, and setValue needs the widget that
 * createControl makes.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A duration entry offering every unit. The listener gets each duration the user selects; values
 * set from code are not reported back.
 */
public class MultiUnitDurationEditor
{
   public MultiUnitDurationEditor(ChangeListener<Duration> listener)
   {
      _listener = listener;
   }

   public void createControl(Composite parent)
   {
      _widget = new DurationWidget(parent, SWT.NONE);
      _widget.addSelectionListener(new SelectionListener()
      {
         public void widgetSelected(SelectionEvent event)
         {
            // The duration is read from the widget when the event arrives, not taken from the
            // event.
            _listener.changed(_widget.getSelection());
         }

         public void widgetDefaultSelected(SelectionEvent event)
         {
            // A default selection such as Enter is reported like any other change.
            widgetSelected(event);
         }
      });
   }

   public Control getControl()
   {
      return _widget;
   }

   public void setValue(Duration value)
   {
      _widget.setSelection(value);
   }

   public void hint(Map<String, Object> hints)
   {
      // not interested
   }

   private final ChangeListener<Duration> _listener;
   private DurationWidget _widget;
}
