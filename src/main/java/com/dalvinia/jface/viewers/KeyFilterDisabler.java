/*
 * Switches the workbench key filter off whenever a registered cell editor's control gains focus,
 * and back on when it loses focus or is disposed. One listener per editor is kept in a map, so
 * adding the same editor twice has no effect and removing it finds the listener to detach.
 */
package com.dalvinia.jface.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Turns the workbench key bindings off while a cell editor has the focus, so keys such as
 * Ctrl+C, Ctrl+V and Delete act on the editor's text rather than on the part's commands.
 */
public class KeyFilterDisabler implements ICellEditorCommandRedirectionHandler
{
    public KeyFilterDisabler(IServiceLocator services)
    {
        _bindings = services.getService(IBindingService.class);
    }

    public void addEditor(CellEditor editor)
    {
        Control control = editor.getControl();
        // An editor whose control has not been created yet is skipped.
        if (control == null || _listeners.containsKey(editor))
            return;
        // One listener serves all three events: only FocusIn turns the filter off, while FocusOut
        // and Dispose turn it back on.
        Listener listener = e ->
        {
            if (_bindings != null)
                _bindings.setKeyFilterEnabled(e.type != SWT.FocusIn);
        };
        control.addListener(SWT.FocusIn, listener);
        control.addListener(SWT.FocusOut, listener);
        control.addListener(SWT.Dispose, listener);
        _listeners.put(editor, listener);
    }

    public void removeEditor(CellEditor editor)
    {
        Listener listener = _listeners.remove(editor);
        Control control = editor.getControl();
        if (listener == null || control == null || control.isDisposed())
            return;
        control.removeListener(SWT.FocusIn, listener);
        control.removeListener(SWT.FocusOut, listener);
        control.removeListener(SWT.Dispose, listener);
        // Re-enables the filter in case the editor is removed while it still has the focus.
        if (_bindings != null)
            _bindings.setKeyFilterEnabled(true);
    }

    private final IBindingService _bindings;
    private final Map<CellEditor, Listener> _listeners = new HashMap<CellEditor, Listener>();
}
