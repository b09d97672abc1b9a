/*
 * Modal dialog that edits the rows and columns of the chart grid of the load test results, and
 * whether that size becomes the default. The constructor takes the current size, createDialogArea
 * seeds two spinners with it, and okPressed copies the spinner values and the check box back into
 * fields before the dialog closes. Callers read getRows, getColumns and isSaveAsDefault after open
 * returns; on Cancel these still give the size passed to the constructor and false.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Asks for the number of rows and columns of the chart grid of the load test results.
 */
public class LoadtestResultsPanelPropertiesDialog extends Dialog
{
    /**
     * rows and columns are the current grid size; they seed the spinners and are what the getters
     * return if the user cancels.
     */
    public LoadtestResultsPanelPropertiesDialog(Shell shell, int rows, int columns)
    {
        super(shell);
        _rows = rows;
        _columns = columns;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        getShell().setText(TextFactory.getText("LoadtestResultsPanelPropertiesDialog.title"));
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns: each spinner sits beside its label, and the check box below spans both.
        area.setLayout(new GridLayout(2, false));
        _rows_spinner = createSpinner(area, "LoadtestResultsPanelPropertiesDialog.rows", _rows);
        _columns_spinner = createSpinner(area, "LoadtestResultsPanelPropertiesDialog.columns", _columns);
        _default_button = new Button(area, SWT.CHECK);
        _default_button.setText(TextFactory.getText("LoadtestResultsPanelPropertiesDialog.save_as_default"));
        _default_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        return area;
    }

    private static Spinner createSpinner(Composite parent, String key, int value)
    {
        new Label(parent, SWT.NONE).setText(TextFactory.getText(key));
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        // Arguments are selection, minimum, maximum, digits, increment and page increment: whole
        // numbers from 1 to MAX_CELLS, stepping by one.
        spinner.setValues(value, 1, MAX_CELLS, 0, 1, 1);
        return spinner;
    }

    @Override
    protected void okPressed()
    {
        // Read here, before super.okPressed closes the dialog and disposes the widgets, because
        // the getters are called after open returns.
        _rows = _rows_spinner.getSelection();
        _columns = _columns_spinner.getSelection();
        _save_as_default = _default_button.getSelection();
        super.okPressed();
    }

    public int getRows()
    {
        return _rows;
    }

    public int getColumns()
    {
        return _columns;
    }

    /** Whether the grid size is to be the default for new results views. */
    public boolean isSaveAsDefault()
    {
        return _save_as_default;
    }

    /**
     * Upper bound of each spinner, so the grid holds at most 6 × 6 = 36 charts.
     */
    private static final int MAX_CELLS = 6;
    private int _rows;
    private int _columns;
    private Spinner _rows_spinner;
    private Spinner _columns_spinner;
    private Button _default_button;
    private boolean _save_as_default;
}
