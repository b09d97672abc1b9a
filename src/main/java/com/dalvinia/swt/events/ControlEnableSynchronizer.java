package com.dalvinia.swt.events;

import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Simple class synchronizes a control with a button.
 */
public class ControlEnableSynchronizer extends SelectionAdapter
  {

    private final Control _control;
    private final boolean _oppose;
    private final boolean _recursive;


    protected ControlEnableSynchronizer(Control ctrl, boolean oppose, boolean recursive)
      {
        _control = ctrl;
        _oppose = oppose;
        _recursive = recursive;
      }


    /**
     * The cast holds because configure() adds this listener only to a Button.
     */
    public void widgetSelected(SelectionEvent evt)
      {
        apply((Button) evt.widget);
      }


    private void apply(Button source)
      {
        final boolean enabled;
        // For example, with _oppose true, a selected button disables the target.
        enabled = source.getSelection() ^ _oppose; // XOR the selection status so the behavior "opposes" if the _oppose field is true
        if (_recursive)
          {
            // Also applies the enablement to the control's descendants.
            SwtUtils.setEnabledRecursive(_control, enabled);
          }
        else
          {
            _control.setEnabled(enabled);
          }
      }


    /**
     * The listener is attached, but the target's current state is not changed.
     */
    private static ControlEnableSynchronizer configure(Button source, Control target, boolean oppose, boolean recursive)
      {
        ControlEnableSynchronizer sync;
        sync = new ControlEnableSynchronizer(target, oppose, recursive);
        source.addSelectionListener(sync);
        return sync;
      }


    /**
     * Assigns a listener to button that will synchronize the enablement of target to the selection state of button. This
     * does not perform an initial enablement of target.
     * 
     * @param button control which will be pressed or unpressed
     * @param target control which will be enabled iff button is selected
     * @return the ControlEnableSynchronizer permitting a call to apply(Button)
     */
    public static ControlEnableSynchronizer synchronize(Button button, Control target, boolean recursive)
      {
        return configure(button, target, false, recursive);
      }


    /**
     * Applies the button's current selection immediately, so the target matches it now and not
     * only after the first click.
     */
    public static void synchronizeAndApply(Button button, Control target, boolean recursive)
      {
        synchronize(button, target, recursive).apply(button);
      }


    /**
     * Assigns a listener to button that will synchronize the enablement of target to the *opposite* selection state of
     * button. This does not perform an initial enablement of target.
     * 
     * @param button control which will be pressed or unpressed
     * @param target control which will be enabled iff button is not selected
     * @return the ControlEnableSynchronizer permitting a call to apply(Button)
     */
    public static ControlEnableSynchronizer oppose(Button button, Control target, boolean recursive)
      {
        return configure(button, target, true, recursive);
      }


    /**
     * Inspects the current state of button and target and assigns a ControlEnableSynchronizer that keeps their current
     * relationship: target follows the selection of button if they match, and opposes it otherwise.
     * 
     * @param button determines enablement of target
     * @param target controlled by button
     */
    public static void preserve(Button button, Control target, boolean recursive)
      {
        // Oppose when selection and enablement differ. For example, a selected button with a
        // disabled target opposes, so unchecking the button enables the target.
        configure(button, target, button.getSelection() != target.isEnabled(), recursive);
      }

  }
