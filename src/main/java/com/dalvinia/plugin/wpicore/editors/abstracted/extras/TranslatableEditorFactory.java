/*
 * createControl builds a horizontal RowLayout composite with no margins. It scans the template
 * with TOKEN, adding a label for the text between tokens and an editor for each token, in template
 * order. The returned editor fans setValue and hint out to every sub-editor in creation order, and
 * its control is the composite. Example: "Wait {0} then [x] until {1}" with three parameters gives
 * Wait, p0, then, title, until, p1, then p2 appended at the end.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Lays out editors as a sentence given by a translated template (see
 * {@link com.webperfcenter.util.TranslatableTemplate}): "[text]" is where the title editor goes,
 * "{n}" where the n-th parameter editor goes, and the rest of the text shows as labels. A title
 * editor the template does not place comes first; parameter editors it does not place come last.
 * All the editors edit the same value and report to the same listener.
 */
public class TranslatableEditorFactory<E> implements EditorFactory<E>
{
	public TranslatableEditorFactory(String template, EditorFactory<E> title, List<EditorFactory<E>> params)
	{
		_template=template;
		_title=title;
		// Copied, so later changes to the caller's list don't alter the layout.
		_params=new ArrayList<EditorFactory<E>>(params);
	}

	public Editor<E> createControl(Composite parent, ChangeListener<Modification<E>> listener)
	{
		final Composite root=new Composite(parent, SWT.NONE);
		RowLayout layout=new RowLayout(SWT.HORIZONTAL);
		layout.center=true;
		layout.marginLeft=layout.marginRight=layout.marginTop=layout.marginBottom=0;
		root.setLayout(layout);

		final List<Editor<E>> editors=new ArrayList<Editor<E>>();
		// placed[i] records whether "{i}" occurred; parameters never placed are appended after the
		// template's text.
		boolean[] placed=new boolean[_params.size()];
		// The title counts as placed when a '[' has a ']' after it: "Wait [s] seconds" places it,
		// while "Wait {0}" puts the title editor first.
		boolean title_placed=_template.indexOf('[')>=0 && _template.indexOf(']', _template.indexOf('['))>=0;
		if(!title_placed)
			editors.add(_title.createControl(root, listener));

		// Each "[...]" match creates another title editor, so a template with two bracket groups
		// gets two; a repeated "{0}" likewise creates two editors for parameter 0.
		Matcher matcher=TOKEN.matcher(_template);
		int start=0;
		while(matcher.find())
		{
			// Text between the previous token and this one.
			addText(root, _template.substring(start, matcher.start()));
			start=matcher.end();
			if(matcher.group(1)==null)
				editors.add(_title.createControl(root, listener));
			else
			{
				// A number too large for int makes parseInt throw.
				int index=Integer.parseInt(matcher.group(1));
				// A number beyond the list, e.g. "{3}" with two parameters, creates nothing, and
				// the token's text is not shown.
				if(index<_params.size())
				{
					editors.add(_params.get(index).createControl(root, listener));
					placed[index]=true;
				}
			}
		}
		// Text after the last token.
		addText(root, _template.substring(start));
		// Unplaced parameters go last, in index order.
		for(int i=0; i<placed.length; i++)
			if(!placed[i])
				editors.add(_params.get(i).createControl(root, listener));

		return new Editor<E>()
		{
			public void setValue(E value)
			{
				for(Editor<E> editor : editors)
					editor.setValue(value);
			}

			public void hint(Map<String, Object> hints)
			{
				for(Editor<E> editor : editors)
					editor.hint(hints);
			}

			public Control getControl()
			{ return root; }
		};
	}

	private static void addText(Composite parent, String text)
	{
		// Blank pieces make no label and the rest is trimmed, so the spacing comes from the
		// RowLayout, not from the template's spaces.
		if(text.trim().length()==0)
			return;
		Label label=new Label(parent, SWT.NONE);
		label.setText(text.trim());
	}

	/**
	 * Group 1 is the parameter number of "{n}"; null for "[text]".
	 */
	private static final Pattern TOKEN=Pattern.compile("\\[[^\\]]*\\]|\\{(\\d+)\\}");

	private final String _template;
	private final EditorFactory<E> _title;
	private final List<EditorFactory<E>> _params;
}
