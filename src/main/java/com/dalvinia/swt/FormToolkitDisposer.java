/*
 * Ties a FormToolkit's lifetime to an SWT widget: a dispose listener registered on the widget
 * disposes the toolkit once the widget is disposed, so callers of prepareToolkitFor need not
 * dispose it themselves.
 */
package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitDisposer implements DisposeListener
{
	public FormToolkitDisposer(FormToolkit ft)
	{
		_toolkit = ft;
	}

	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		_toolkit.dispose();
	}

	public static void disposeWithWidget(FormToolkit toolkit, Widget w)
	{
		w.addDisposeListener(new FormToolkitDisposer(toolkit));
	}

	public static FormToolkit prepareToolkitFor(Control parent)
	{
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// Copies the parent's background so widgets the toolkit creates match it.
		toolkit.setBackground(parent.getBackground());
		disposeWithWidget(toolkit, parent);
		return toolkit;
	}

	private final FormToolkit _toolkit;
}
