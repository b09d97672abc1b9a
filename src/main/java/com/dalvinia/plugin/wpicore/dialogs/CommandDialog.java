/*
 * Asks for a command line in a drop-down combo filled with suggestions. getCommand opens the
 * dialog, and on OK parse splits the text into words with whole numbers as Integer. Cancel or
 * closing leaves the result empty.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a diagnostic command for the load engines: a command name and its arguments, typed or
 * picked from suggestions.
 */
public class CommandDialog extends Dialog
{
    private final String _title;
    private final String[] _suggestions;
    private Combo _command;
    /**
     * Starts empty, so Cancel or closing the window returns a zero-length array rather than null.
     */
    private Object[] _result = new Object[0];

    private CommandDialog(IShellProvider shells, String title, String[] suggestions)
    {
        super(shells);
        _title = title;
        _suggestions = suggestions;
    }

    /**
     * @return the words of the command, whole numbers as Integers; empty when cancelled
     */
    public static Object[] getCommand(IShellProvider shells, String title, String[] suggestions)
    {
        CommandDialog dialog = new CommandDialog(shells, title, suggestions);
        // open blocks until the dialog closes, as JFace dialogs do by default, so _result is final
        // when read.
        dialog.open();
        return dialog._result;
    }

    /** Splits a command line into words; whole numbers become Integers. */
    static Object[] parse(String line)
    {
        List<Object> words = new ArrayList<Object>();
        // For example, "set 5 -3 x" gives ["set", 5, -3, "x"]. A number outside int range such as
        // "9999999999" stays a String.
        for (String word : line.trim().split("\\s+"))
        {
            // A blank line splits into one empty string, which is skipped, so the result is empty.
            if (word.isEmpty())
                continue;
            try
            {
                words.add(Integer.valueOf(word));
            }
            catch (NumberFormatException e)
            {
                words.add(word);
            }
        }
        return words.toArray();
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(_title);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite)super.createDialogArea(parent);
        _command = new Combo(area, SWT.DROP_DOWN);
        _command.setItems(_suggestions);
        _command.setToolTipText(TextFactory.getText("CommandDialog.tooltip"));
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = convertWidthInCharsToPixels(50);
        _command.setLayoutData(gd);
        return area;
    }

    @Override
    protected void okPressed()
    {
        // Reads the combo before super.okPressed closes the dialog and disposes its widgets.
        _result = parse(_command.getText());
        super.okPressed();
    }
}
