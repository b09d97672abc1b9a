/*
 * Keeps a list of buttons and registers itself as each one's Selection listener. When one becomes
 * selected, every other selected, undisposed button in the list is deselected.
 */
package com.dalvinia.swt.events;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Radio behaviour for buttons that do not share a parent: selecting one deselects the others.
 */
public class RadioButtonGroup implements Listener
{
    public void addButton(Button button)
    {
        _buttons.add(button);
        button.addListener(SWT.Selection, this);
    }

    public void handleEvent(Event e)
    {
        // Deselection events are ignored, so only the newly selected button drives the others.
        if (!((Button) e.widget).getSelection())
            return;
        for (Button b : _buttons)
            if (b != e.widget && !b.isDisposed() && b.getSelection())
                b.setSelection(false);
    }

    private final List<Button> _buttons = new ArrayList<Button>();
}
