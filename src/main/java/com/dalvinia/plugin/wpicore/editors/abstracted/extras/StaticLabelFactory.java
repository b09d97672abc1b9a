/*
 * EditorFactory that makes a label with fixed text. The returned editor ignores values and hints
 * and never calls the listener, so it can fill an editor slot where only a caption is wanted.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * An "editor" that only shows a fixed text and ignores its value.
 */
public class StaticLabelFactory<E> implements EditorFactory<E>
{
	public StaticLabelFactory(String text)
	{
		_text=text;
	}

	public Editor<E> createControl(Composite parent, ChangeListener<Modification<E>> listener)
	{
		// One new label per call, its text set once here and never changed.
		final Label label=new Label(parent, SWT.NONE);
		label.setText(_text);
		return new Editor<E>()
		{
			// The value is ignored, so the label keeps _text whatever is set.
			public void setValue(E value)
			{
			}

			public void hint(Map<String, Object> hints)
			{
			}

			public Control getControl()
			{ return label; }
		};
	}

	private final String _text;
}
