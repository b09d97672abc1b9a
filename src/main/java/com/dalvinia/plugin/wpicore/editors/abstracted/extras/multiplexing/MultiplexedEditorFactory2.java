/*
 * Builds an editor whose inner editor is swapped according to each value it is given. For each
 * value the dispatcher picks a factory, and when that factory is not equal to the current one, the
 * old inner control is disposed and a new one is built inside a fixed wrapper composite. Each
 * createControl call gets its own wrapper, current factory, current editor, stored hints and
 * layout flag, while the dispatcher is shared by all of them. Until the first setValue, a "???"
 * label stands in as the inner editor.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.StaticLabelFactory;
import com.dalvinia.swt.diagnostics.CompositeHelper;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MultiplexedEditorFactory2<E> implements EditorFactory<E> {

	public MultiplexedEditorFactory2(EditorDispatcher<E> dispatcher) {
		_dispatcher = dispatcher;
	}

	@Override
	public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener) {
		// Held in atomic references so the anonymous editor below can replace them after creation.
		final AtomicReference<EditorFactory<E>> current_editor_factory = new AtomicReference<EditorFactory<E>>();
		final AtomicReference<Editor<E>> current_editor = new AtomicReference<Editor<E>>(null);

		final Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(GridLayoutFactory.fillDefaults().margins(0, 0).create());

		current_editor_factory.set(new StaticLabelFactory<E>("???"));
		current_editor.set(current_editor_factory.get().createControl(control, listener));
		current_editor.get().getControl().setLayoutData(GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).create());
		current_editor.get().getControl().setToolTipText("This is an unpopulated MultiplexedEditorFactory. You might want to report this tooltip as a bug in the software.");

		return new Editor<E>() {
			@Override
			public void setValue(E value) {
				EditorFactory<E> factory = _dispatcher.getEditorFactory(value);

				// Rebuilds only when the dispatcher returns a factory not equal to the current
				// one, so repeated values of the same kind reuse the existing editor. The new
				// editor fills the wrapper and receives the last hints passed to hint, so hints
				// survive the swap.
				if (!factory.equals(current_editor_factory.get())) {
					current_editor_factory.set(factory);

					if (current_editor.get() != null) {
						current_editor.getAndSet(null).getControl().dispose();
					}

					current_editor.set(factory.createControl(control, listener));
					current_editor.get().getControl()
						.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
					current_editor.get().hint(_hints);
				}

				try {
					current_editor.get().setValue(value);
				} catch (ClassCastException e) {
					Debug.log.out("EditorDispatcher specified " + current_editor.get() + " to edit " + value + " but that editor rejected that value.");
					throw e;
				}

				layoutAncestors();
			}

			@Override
			public void hint(Map<String, Object> hints) {
				// Stored so that an editor created by a later factory switch gets these same
				// hints.
				_hints = hints;
				current_editor.get().hint(hints);
			}

			@Override
			public Control getControl() {
				return control;
			}

			private void layoutAncestors() {
				// Coalesces layouts: if one is already queued, getAndSet returns true and this
				// call adds nothing, so several setValue calls before the display runs queue only
				// one layout.
				if (_pending_layout.getAndSet(true)) return;

				if (getControl().isDisposed()) return;
				getControl().getDisplay().asyncExec(new Runnable() {
					@Override public void run() {
						// Cleared before the disposal check, so a later setValue can queue again
						// even when this run returns early.
						_pending_layout.set(false);

						if (getControl().isDisposed()) return;
						CompositeHelper.makeHorizontalExpandy(getControl());
						CompositeHelper.layoutAncestors(getControl());
					}
				});
			}

			private AtomicBoolean _pending_layout = new AtomicBoolean(false);
			private Map<String, Object> _hints = new HashMap<String, Object>();
		};
	}

	private final EditorDispatcher<E> _dispatcher;
}
