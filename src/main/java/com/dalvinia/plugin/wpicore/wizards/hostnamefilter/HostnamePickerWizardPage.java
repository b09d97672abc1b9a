/*
 * Wizard page listing the distinct hostnames recorded in a test case so the user can pick the
 * primary one. The list starts sorted by name; configure() reorders it by the preferences'
 * likelihood hint, highest first, and selects the top one. The chosen hostname is kept in
 * _selection whether or not the control exists yet, and registered listeners hear of every user
 * selection.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Page where the user picks the primary hostname of the test case among the recorded ones. The
 * most likely hostname by the preferences comes first and is selected; listeners hear every
 * change of the selection.
 */
public class HostnamePickerWizardPage extends WizardPage {
	public HostnamePickerWizardPage(String pageName, HTTPTestCase testcase) {
		super(pageName);
		// Copied into a list the page owns, since it is sorted in place.
		_hostnames = new ArrayList<String>(testcase.getRecordedHostnames(false));
		// Alphabetical order is the start and, because the later sort is stable, the tie-break
		// between equal hints.
		Collections.sort(_hostnames);
		// The first hostname is chosen by default; null when nothing was recorded.
		_selection = _hostnames.isEmpty() ? null : _hostnames.get(0);
		setTitle(TextFactory.getText("HostnamePickerWizardPage.title"));
		setDescription(TextFactory.getText("HostnamePickerWizardPage.description"));
	}

	/** Orders the hostnames by the preferences' likelihood hint and selects the first. */
	public void configure(final HostnamePreferences prefs) {
		Collections.sort(_hostnames, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Descending by hint: for hints 5 for a and 2 for b the result is 2 minus 5,
				// negative, so a comes first.
				return prefs.priferredHostnameLikelihoodHint(b) - prefs.priferredHostnameLikelihoodHint(a);
			}
		});
		_selection = _hostnames.isEmpty() ? null : _hostnames.get(0);
		// Called before createControl, only the list and _selection change; createControl then
		// shows the new order.
		if (_list != null) {
			_list.setItems(_hostnames.toArray(new String[0]));
			// A programmatic select sends no Selection event, so listeners are not told of this
			// change; on an empty list nothing is selected.
			_list.select(0);
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new FillLayout());
		_list = new org.eclipse.swt.widgets.List(body, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		_list.setItems(_hostnames.toArray(new String[0]));
		// indexOf gives -1 when _selection is null, leaving nothing selected.
		_list.setSelection(_hostnames.indexOf(_selection));
		_list.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int idx = _list.getSelectionIndex();
				// A selection event with no selected item leaves the current choice.
				if (idx < 0) {
					return;
				}
				_selection = _hostnames.get(idx);
				// Each listener gets the same SWT event and reads the choice through
				// getSelection().
				for (Listener listener : _listeners) {
					listener.handleEvent(event);
				}
			}
		});
		setControl(body);
	}

	public void addListener(Listener listener) {
		_listeners.add(listener);
	}

	/** The chosen hostname, or null when nothing was recorded. */
	public String getSelection() {
		return _selection;
	}

	private final List<String> _hostnames;
	private final List<Listener> _listeners = new ArrayList<Listener>();
	private org.eclipse.swt.widgets.List _list;
	private String _selection;
}
