/*
 * Set up with setType and setEditableList, then createButtonBar builds a one-column composite of
 * push buttons. Their clicks call createNewRow or removeSelection on the list. Labels come from
 * TextFactory keys.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds the Add / Remove button column beside a list edited by a SetEditorTable. A type of
 * "remove" leaves out the Add button (lists that are filled elsewhere).
 */
public class ButtonBarFactory
{
    private String _type = "";
    private SetEditorTable _list;

    public void setType(String type)
    {
        // A null type is stored as the empty string, which means both buttons are shown.
        _type = type == null ? "" : type;
    }

    public void setEditableList(SetEditorTable list)
    {
        _list = list;
    }

    public Composite createButtonBar(Composite parent)
    {
        Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayout(new GridLayout(1, true));
        // The type comparison is exact and case-sensitive, so only "remove" hides Add.
        if (!"remove".equals(_type))
            createButton(bar, "ButtonBarFactory.add", () -> _list.createNewRow());
        createButton(bar, "ButtonBarFactory.remove", () -> _list.removeSelection());
        return bar;
    }

    private static void createButton(Composite bar, String key, Runnable action)
    {
        Button button = new Button(bar, SWT.PUSH);
        button.setText(TextFactory.getText(key));
        // Each button fills the column's width, so Add and Remove are the same width.
        button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        button.addListener(SWT.Selection, e -> action.run());
    }
}
