/*
 * Models one credential choice as a radio button. A pro-requirement synchronizer, when present,
 * supplies the button wrapped in its own composite. Both createControl variants build the button
 * through the same private method, and the state accessors then act on that button. Subclasses
 * widen the column count and add controls after the button. suggestIdentity lets an option turn
 * the recorded identity into the one the next page starts with.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * One way of getting credentials, shown as a radio button on the CredentialSharingPage. The label
 * is a text key.
 */
public class CredentialOption {
	public CredentialOption(String label, ProRequirementSynchronizer2 requires_pro,
			ProRequirementSynchronizer2.Key key) {
		_label = label;
		_requires_pro = requires_pro;
		_key = key;
	}

	/** Grid columns taken by the option's controls. */
	public int countColumns() {
		// One column for the radio button; subclasses add theirs, so DatasetCredentialOption
		// returns 2.
		return 1;
	}

	/** The button spans the given columns. */
	public void createControl(Composite parent, int columns) {
		createButton(parent, columns);
	}

	// not overridable: subclasses add their own controls after the button in both createControl
	private void createButton(Composite parent, int columns) {
		Control ctrl;
		// With a synchronizer the button sits in a wrapper composite, and the wrapper, not the
		// button, receives the layout data that spans the columns.
		if (_requires_pro != null) {
			ProRequirementSynchronizer2.ProButton pro = _requires_pro.createProFlaggedButton(parent, SWT.RADIO, _key);
			_button = pro._button;
			ctrl = pro._composite;
		} else {
			_button = new Button(parent, SWT.RADIO);
			ctrl = _button;
		}
		_button.setText(TextFactory.getText(_label));
		ctrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, columns, 1));
	}

	public void createControl(Composite parent, FormToolkit toolkit, int columns) {
		createButton(parent, columns);
		// When the button has a wrapper, its parent is that composite; the wrapper is adapted
		// first and then the button, so both take the toolkit's look.
		Control ctrl = (_button.getParent() == parent) ? _button : _button.getParent();
		toolkit.adapt(ctrl, true, true);
		if (ctrl != _button) {
			toolkit.adapt(_button, true, true);
		}
	}

	public Button getButton() {
		return _button;
	}

	public void addToggleListener(SelectionListener listener) {
		_button.addSelectionListener(listener);
	}

	public boolean isSelected() {
		// Returns false before createControl has run, whereas setSelected and setEnabled need the
		// button to exist already.
		return _button != null && _button.getSelection();
	}

	public void setSelected(boolean b) {
		_button.setSelection(b);
	}

	public boolean isEnabled() {
		return _button != null && _button.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		_button.setEnabled(enabled);
	}

	/**
	 * The identity to start the next page with. By default the hint (the identity found in the
	 * recording, possibly null).
	 */
	public Identity suggestIdentity(FixedIdentity hint) {
		return hint;
	}

	@Deprecated
	protected final ProRequirementSynchronizer2 _requires_pro;
	@Deprecated
	protected final ProRequirementSynchronizer2.Key _key;
	private final String _label;
	private Button _button;
}
