/*
 * Static factories for single-line and multi-line PlainTextEditor instances. Only the single-line
 * factory is wrapped by EditorFactories.resistEditLoops; the multi-line one passes its listener
 * straight to the editor.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.swt.widgets.Composite;

/**
 * Factories of {@link PlainTextEditor}s.
 */
public class PlainTextEditorFactory
{
	/**
	 * @param empty_description shown while the text is empty.
	 */
	public static EditorFactory<String> createPlainTextEditor(final String empty_description)
	{
		// a value set back while the text's own change is being told (e.g. trimmed) would overwrite what is typed
		return EditorFactories.resistEditLoops(new EditorFactory<String>()
		{
			// Each call builds a new single-line editor with the same empty description.
			public Editor<String> createControl(Composite parent, ChangeListener<Modification<String>> listener)
			{ return PlainTextEditor.singleLineEditor(parent, empty_description, listener); }
		});
	}

	public static EditorFactory<String> createMultiLineTextEditor()
	{
		return new EditorFactory<String>()
		{
			// No empty description and no edit-loop guard for the multi-line editor.
			public Editor<String> createControl(Composite parent, ChangeListener<Modification<String>> listener)
			{ return PlainTextEditor.multipleLineEditor(parent, listener); }
		};
	}

	/**
	 * No instances; the class only holds the static factories.
	 */
	private PlainTextEditorFactory()
	{
	}
}
