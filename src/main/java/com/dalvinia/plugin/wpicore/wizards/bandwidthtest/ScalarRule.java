/*
 * Base of the threshold rules. Each builds a row of a label, a spinner and a suffix label, and
 * keeps the _scalar of its ScaledViewerFilter equal to the spinner's value. Every change of the
 * spinner reaches the subclass through changeScalar(), which is where the filter gets re-applied.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A rule with a threshold the user sets with a spinner; the threshold goes to its filter.
 */
abstract class ScalarRule
{
    /**
     * Shared with the subclass, which applies this filter; its _scalar is written here.
     */
    final ScaledViewerFilter _filter;
    private final Composite _body;
    private final Spinner _spinner;

    ScalarRule(Composite parent, String text, SpinnerRuleConfig config, String suffix, ScaledViewerFilter filter)
    {
        _filter = filter;
        _body = new Composite(parent, SWT.NONE);
        // Three columns: the text label, the spinner and the suffix label.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        _body.setLayout(layout);
        new Label(_body, SWT.NONE).setText(text);
        _spinner = new Spinner(_body, SWT.BORDER);
        _spinner.setValues(config._init_value, config._min_value, config._max_value, config._digits, config._increment, config._page_increment);
        new Label(_body, SWT.NONE).setText(suffix);
        // The spinner's values are set before the listener exists, so the initial value must be
        // copied to the filter by hand.
        _filter._scalar = config._init_value;
        _spinner.addListener(SWT.Modify, e -> {
            // The raw integer selection is stored, not the shown decimal: with _digits 1, a shown
            // 2.5 is stored as 25.
            _filter._scalar = _spinner.getSelection();
            changeScalar();
        });
    }

    /** The threshold changed. */
    protected abstract void changeScalar();

    void setValue(int value)
    {
        _spinner.setSelection(value);
    }

    Control getControl()
    {
        return _body;
    }
}
