/*
 * Base of the on/off rules. A check box stands for the rule; clicking it or calling setEnabled()
 * reaches the subclass through changeEnabled(), which applies or drops _filter. Subclasses also
 * mark whether a given transaction passes the rule.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A rule the user switches on and off with a check box; while on, its filter applies.
 */
abstract class ToggleRule
{
    final TransactionFilter _filter;
    final Button _button;

    ToggleRule(Composite parent, String text, TransactionFilter filter)
    {
        _filter = filter;
        _button = new Button(parent, SWT.CHECK);
        _button.setText(text);
        // Only user clicks send this event.
        _button.addListener(SWT.Selection, e -> changeEnabled(_button.getSelection()));
    }

    /** Applies or drops the filter. */
    protected abstract void changeEnabled(boolean enabled);

    /** Shows whether the transaction passes this rule (null: no transaction). */
    public abstract void setVisualApproval(HttpTransaction txn);

    boolean isEnabled()
    {
        return _button.getSelection();
    }

    void setEnabled(boolean enabled)
    {
        // Skipping an unchanged state keeps changeEnabled from applying or dropping the filter
        // twice.
        if (enabled == isEnabled())
            return;
        // A programmatic setSelection sends no SWT.Selection event, so changeEnabled is called
        // directly on the next line.
        _button.setSelection(enabled);
        changeEnabled(enabled);
    }

    Control getControl()
    {
        return _button;
    }
}
