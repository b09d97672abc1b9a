/*
 * Lays out a default radio on its own row and, below it, a second radio beside a spinner, all
 * inside a new two-column composite. The spinner is enabled only while the second radio is
 * selected. A listener on that radio handles clicks, while setSelection sets the enablement
 * directly, since selecting in code sends no events. embed is the only way to build one, and it
 * always starts on the default.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * A choice between a default (first radio) and a number of one's own (second radio with a
 * spinner). The selection is 0 for the default, else the spinner's value.
 */
public class OptionalSpinner
{
    private OptionalSpinner(Composite parent, String default_named, String named, int style)
    {
        _control = new Composite(parent, style);
        _control.setLayout(new GridLayout(2, false));
        _default = new Button(_control, SWT.RADIO);
        _default.setText(default_named);
        // Spanning both columns puts the default radio alone on the first row.
        _default.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        _custom = new Button(_control, SWT.RADIO);
        _custom.setText(named);
        _spinner = new Spinner(_control, SWT.BORDER);
        // SWT sends Selection to a radio both when it is chosen and when a sibling takes the
        // choice from it, so a listener on _custom alone sees both directions.
        SelectionAdapter enabler = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                _spinner.setEnabled(_custom.getSelection());
            }
        };
        _custom.addSelectionListener(enabler);
    }

    /** Builds the radios and the spinner into a composite of the parent. */
    public static OptionalSpinner embed(Composite parent, String default_named, String named, int style)
    {
        OptionalSpinner result = new OptionalSpinner(parent, default_named, named, style);
        result.setSelection(0);
        return result;
    }

    public Control getControl()
    {
        return _control;
    }

    public Spinner getSpinner()
    {
        return _spinner;
    }

    /** @return 0 when the default is chosen, else the spinner's value */
    public int getSelection()
    {
        // While the default is chosen the spinner's value is ignored, even if it still holds one.
        return _custom.getSelection() ? _spinner.getSelection() : 0;
    }

    /** 0 (or less) chooses the default; a positive value chooses the spinner with that value. */
    public void setSelection(int value)
    {
        boolean custom = value > 0;
        _custom.setSelection(custom);
        _default.setSelection(!custom);
        _spinner.setEnabled(custom);
        // With the default chosen the spinner keeps its old value, so switching back to the second
        // radio shows that value again.
        if (custom)
            _spinner.setSelection(value);
    }

    /** Hears a change of either radio or of the spinner. */
    public void addSelectionListener(SelectionListener listener)
    {
        _default.addSelectionListener(listener);
        _custom.addSelectionListener(listener);
        _spinner.addSelectionListener(listener);
    }

    private final Composite _control;
    private final Button _default;
    private final Button _custom;
    private final Spinner _spinner;
}
