/*
 * prepareControl disables a control and returns a listener the caller adds to one or more buttons;
 * the first normal or default selection enables the control.
 */
package com.dalvinia.swt.events;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Enables a control on the first selection event and then removes itself from the button that sent it.
 */
public class RadioButtonGroupControlEnabler implements SelectionListener
  {
    private final Control _control;


    public RadioButtonGroupControlEnabler(Control c)
      {
        Assert.isNotNull(c);
        _control = c;
      }


    public void widgetDefaultSelected(SelectionEvent evt)
      {
        widgetSelected(evt);
      }


    public void widgetSelected(SelectionEvent evt)
      {
        _control.setEnabled(true);
        // Only the button that fired stops listening; other buttons sharing this listener keep it,
        // and a later event from them just enables the control again.
        if (evt.widget instanceof Button)
          {
            ((Button) evt.widget).removeSelectionListener(this);
          }
      }


    public static RadioButtonGroupControlEnabler prepareControl(Control c)
      {
        c.setEnabled(false);
        return new RadioButtonGroupControlEnabler(c);
      }

  }
