/*
 * Base class for preference pages whose content is driven by a PreferenceWidget that subclasses
 * supply through createEditor. createContents lays out an empty table, button column and details
 * group, then creates and initializes the widget, which finds them through the getters. OK, Apply
 * and Defaults are forwarded to the widget, and Cancel to revert.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.swt.PreferenceWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page laid out for a {@link PreferenceWidget}: a table of items with a column of
 * buttons beside it and a details area below.
 */
public abstract class WPPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage
{
    private Table _table;
    private Composite _button_column;
    private Group _details_area;
    private PreferenceWidget _editor;

    public void init(IWorkbench workbench)
    {
    }

    protected Control createContents(Composite parent)
    {
        Composite body = new Composite(parent, SWT.NONE);
        // Two columns: the table and the button column share the first row, and the details group
        // spans both below them.
        body.setLayout(new GridLayout(2, false));
        _table = new Table(body, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        // The table takes the spare width only; the details group below takes the spare height as
        // well.
        _table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        _button_column = new Composite(body, SWT.NONE);
        // A vertical FillLayout gives every button in the column the same size.
        _button_column.setLayout(new FillLayout(SWT.VERTICAL));
        _button_column.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        _details_area = new Group(body, SWT.NONE);
        _details_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // The editor is created only after the table, buttons and details group exist, so the
        // widget can reach them through the getters.
        _editor = createEditor(body);
        _editor.initialize(null);
        return body;
    }

    /** Applies the widget's edits, then lets it save. */
    public boolean performOk()
    {
        // Returning false keeps the preference dialog open, with the edits still there.
        if (!_editor.apply())
        {
            return false;
        }
        _editor.okPressed();
        return true;
    }

    protected void performApply()
    {
        // The result of performOk is dropped, so a refused Apply leaves the edits in place for the
        // user to correct or cancel.
        performOk();
    }

    protected void performDefaults()
    {
        _editor.setDefaults();
    }

    /** Drops what was changed but not saved (a refused Apply included): the stored settings are read again. */
    public boolean performCancel()
    {
        // Always returns true, so Cancel always closes the dialog after the settings are read
        // again.
        revert();
        return true;
    }

    /** Reads the stored settings this page edits again; nothing by default. */
    protected void revert()
    {
    }

    /** Makes the widget that fills this page's table, buttons and details. */
    protected abstract PreferenceWidget createEditor(Composite parent);

    public Table getTable()
    {
        return _table;
    }

    public Composite getButtonColumn()
    {
        return _button_column;
    }

    public Group getDetailsArea()
    {
        return _details_area;
    }
}
