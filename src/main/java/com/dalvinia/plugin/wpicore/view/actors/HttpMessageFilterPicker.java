/*
 * Keeps a copy of the filter list and shows it in a read-only combo, one entry per filter in the
 * same order. Because of that, a combo index always maps straight back to a filter. createControl
 * must run before any other method, since the combo field stays null until then.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.extractor.HttpMessageFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * A read-only combo choosing the part of an HTTP message an extractor reads.
 */
class HttpMessageFilterPicker {

	HttpMessageFilterPicker(List<HttpMessageFilter> filters) {
		// The list is copied, so later changes to the caller's list cannot shift the index
		// mapping.
		_filters = new ArrayList<HttpMessageFilter>(filters);
	}

	void createControl(Composite parent) {
		_combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		for (HttpMessageFilter filter : _filters) {
			_combo.add(filter.getName());
		}
	}

	Control getControl() {
		return _combo;
	}

	Combo getComboWidget() {
		return _combo;
	}

	/**
	 * The listener is told of each selection, by the user or by {@link #setSelection}.
	 */
	void addListener(Listener listener) {
		_combo.addListener(SWT.Selection, listener);
	}

	/**
	 * Selects the given filter, matched by equality, and notifies the listeners; a filter not
	 * offered selects nothing.
	 */
	void setSelection(HttpMessageFilter filter) {
		int index = _filters.indexOf(filter);
		if (index < 0) {
			// An unknown or null filter clears the selection instead of keeping the old one.
			// getSelection then returns null.
			_combo.deselectAll();
		} else {
			_combo.select(index);
		}
		// Listeners are notified even if nothing matched. Calling this method therefore always
		// triggers the listeners' work, such as ScriptedExtractorConfigurationPanel.runScript.
		_combo.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Returns the selected filter, or null.
	 */
	HttpMessageFilter getSelection() {
		int index = _combo.getSelectionIndex();
		// The combo index is used directly as a position in the copied list. For example,
		// selecting the third entry returns the third filter.
		return index < 0 ? null : _filters.get(index);
	}

	private final List<HttpMessageFilter> _filters;
	private Combo _combo;
}
