/*
 * Lets an editor of a part P edit a whole E through a Selector. setValue extracts the part with
 * get. Each Modification of the part from the inner editor becomes a Modification of the whole
 * that reads the part from the whole it is applied to, changes it, and writes it back with set.
 * Hints and the control pass straight through.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edits one part P of a value E with an editor of P: the editor shows the part, and each change
 * of the part goes out as a change of the whole with that part replaced.
 */
public class SubEditorFactory<E, P> implements EditorFactory<E>
{
	public SubEditorFactory(Selector<E, P> selector, EditorFactory<P> inner)
	{
		_selector=selector;
		_inner=inner;
	}

	public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener)
	{
		final Editor<P> editor=_inner.createControl(parent, new ChangeListener<Modification<P>>()
		{
			public void changed(final Modification<P> part_change)
			{
				// With a null listener the inner editor's changes are dropped.
				if(listener==null)
					return;
				listener.changed(new Modification<E>()
				{
					// Works on the whole given when the change is applied, not the one shown; e.g.
					// a part "a" with an inner change that appends "b" gives set(whole, "ab").
					public E modify(E whole)
					{ return _selector.set(whole, part_change.modify(_selector.get(whole))); }
				});
			}
		});
		return new Editor<E>()
		{
			public void setValue(E value)
			{ editor.setValue(value==null ? null : _selector.get(value)); }

			public void hint(Map<String, Object> hints)
			{ editor.hint(hints); }

			public Control getControl()
			{ return editor.getControl(); }
		};
	}

	private final Selector<E, P> _selector;
	private final EditorFactory<P> _inner;
}
