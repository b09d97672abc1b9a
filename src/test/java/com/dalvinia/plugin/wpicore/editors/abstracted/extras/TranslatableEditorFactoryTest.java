/*
 * Lays out child editors from a template string in a real SWT shell and checks the order of the
 * labels. It also checks that one setValue call reaches every parameter editor.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TranslatableEditorFactoryTest
{
	@Test
	void laysOutEditorsWhereTheTemplateSaysAndFeedsThemAllTheValue()
	{
		Display display=Display.getDefault();
		Shell shell=new Shell(display);
		try
		{
			final List<String> values=new ArrayList<String>();
			List<EditorFactory<String>> params=new ArrayList<EditorFactory<String>>();
			// Each parameter factory returns a label showing its name, wrapped so that setValue
			// records "name=value" instead of changing the label.
			for(final String name : new String[] { "A", "B", "C" })
				params.add((parent, listener) ->
				{
					final Editor<String> label=new StaticLabelFactory<String>(name).createControl(parent, listener);
					return new Editor<String>()
					{
						public void setValue(String value)
						{ values.add(name+"="+value); }

						public void hint(java.util.Map<String, Object> hints)
						{
						}

						public Control getControl()
						{ return label.getControl(); }
					};
				});

			// "[title]" places the title editor, "from" and "to" become plain labels, and {1} and
			// {0} place parameters B and A. The layout is therefore T, from, B, to, A.
			Editor<String> editor=new TranslatableEditorFactory<String>("[title] from {1} to {0}",
					new StaticLabelFactory<String>("T"), params).createControl(shell, null);

			List<String> texts=new ArrayList<String>();
			for(Control child : ((org.eclipse.swt.widgets.Composite)editor.getControl()).getChildren())
				texts.add(((Label)child).getText());
			// C is not in the template, so it comes last.
			assertEquals(Arrays.asList("T", "from", "B", "to", "A", "C"), texts);

			// The value is passed on in layout order, so B comes before A, with the unplaced C
			// last.
			editor.setValue("v");
			assertEquals(Arrays.asList("B=v", "A=v", "C=v"), values);
		}
		finally
		{
			shell.dispose();
		}
	}
}
