/*
 * Shows a read-only combo listing the names of the given choices and always snaps its selection
 * back to this choice. Picking an entry does not leave it shown; instead the listener receives a
 * creation modification for the picked choice. The selection is restored asynchronously by repair,
 * which runs once at creation and again after each user selection.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** This puts up a single-selection drop-down list of choices. If you want menu items instead, substitute a different implementation. */
public class SimpleMultiplexedEditorSwitcher<E> implements EditorFactory<E> {
	public SimpleMultiplexedEditorSwitcher(Choosable<E> this_choice, List<? extends Choosable<E>> other_choices) {
		// Guarantees that indexOf in repair finds this choice, so the combo can always show it.
		if (!other_choices.contains(this_choice)) throw new IllegalArgumentException("The list of choices must contain the specific choice. If you can't satisfy this, use the FancyMultiplexedEditorSwitcher.");

		_this_choice = this_choice;
		_other_choices = other_choices;
	}

	@Override
	public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener) {
		final Combo combo = new Combo(parent, SWT.READ_ONLY);
		for (Choosable<E> choice: _other_choices) {
			combo.add(choice.getName());
		}
		repair(combo);

		combo.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent event) {
				if (_block_selection_events.get()) return;
				// Combo indices follow list order because the entries were added in that order.
				// Even picking the entry already shown sends a creation.
				listener.changed(ChoiceMultiplexer.<E>creation(_other_choices.get(combo.getSelectionIndex())));
				repair(combo);
			}

			@Override public void widgetDefaultSelected(SelectionEvent event) {
				if (_block_selection_events.get()) return;
				repair(combo);
			}
		});

		return new Editor<E>() {
			// These do nothing: the combo's entries and shown choice are fixed at construction and
			// are not driven by the edited value.
			@Override public void setValue(E t) { }
			@Override public void hint(Map<String, Object> hints) { }
			@Override public Control getControl() { return combo; }
		};
	}

	private void repair(final Combo combo) {
		if (combo.isDisposed()) return;
		combo.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				try {
					if (combo.isDisposed()) return;
					// Selection handlers return early while this flag is set, so the restoring
					// select is not taken as a user pick. The flag belongs to the factory and is
					// shared by every combo it creates.
					_block_selection_events.set(true);
					combo.select(_other_choices.indexOf(_this_choice));
				} finally {
					_block_selection_events.set(false);
				}
			}
		});
	}

	private final AtomicBoolean _block_selection_events = new AtomicBoolean(false);
	private final Choosable<E> _this_choice;
	private final List<? extends Choosable<E>> _other_choices;
}
