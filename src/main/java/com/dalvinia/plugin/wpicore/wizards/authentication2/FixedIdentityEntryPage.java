/*
 * Wizard page that edits a fixed identity as one text per shown field. setIdentity and text edits
 * both update a map of non-empty values, which createIdentity builds the identity from. fillTexts
 * pushes that map into the texts, and completion is recomputed from it after every change.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page where the user types a constant identity: one text per shown field. The page is complete
 * when every required field has a value.
 */
public class FixedIdentityEntryPage extends WizardPage implements IdentityPage {
	public FixedIdentityEntryPage() {
		// By default every field is shown and only the username is required.
		this(EnumSet.allOf(IdentityField.class), EnumSet.of(IdentityField.USERNAME));
	}

	protected FixedIdentityEntryPage(Set<IdentityField> shown, Set<IdentityField> required) {
		super("identity");
		// An empty set that isn't an EnumSet makes copyOf throw, so callers pass EnumSets or
		// non-empty sets.
		_shown = EnumSet.copyOf(shown);
		_required = EnumSet.copyOf(required);
		setDescription(TextFactory.getText("AuthenticationWizard.enterid.description"));
		// Stays incomplete until an identity or edit fills the required fields.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		ModifyListener listener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// setText in fillTexts fires this listener. Without the guard, the first setText
				// would run textEdited, which rebuilds the values from texts not yet filled and
				// wipes the rest.
				if (!_filling) {
					textEdited();
				}
			}
		};
		for (IdentityField field : _shown) {
			new Label(body, SWT.NONE).setText(TextFactory.getText("IdentityField." + field.name()));
			Text text = new Text(body, SWT.BORDER | (field == IdentityField.PASSWORD ? SWT.PASSWORD : 0));
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.addModifyListener(listener);
			_texts.put(field, text);
		}
		setControl(body);
		// An identity given before the controls existed keeps the completion it set.
		boolean complete = isPageComplete();
		fillTexts();
		setPageComplete(complete);
	}

	/** Shows the identity's values; null clears the fields. */
	public void setIdentity(FixedIdentity id) {
		// Cleared first, so a field absent from the new identity doesn't keep an old value.
		_values.clear();
		if (id != null) {
			put(IdentityField.USERNAME, id.getUsername());
			put(IdentityField.PASSWORD, id.getPassword());
			put(IdentityField.DOMAIN, id.getDomain());
			put(IdentityField.WORKSTATION, id.getWorkstation());
		}
		// Before createControl there are no texts, so this only updates completion.
		fillTexts();
	}

	@Override
	public Identity createIdentity() {
		// A field never given, or left empty, is null here.
		return new FixedIdentity(_values.get(IdentityField.USERNAME), _values.get(IdentityField.PASSWORD),
				_values.get(IdentityField.DOMAIN), _values.get(IdentityField.WORKSTATION));
	}

	/** Called when the user changes a field. */
	protected void textEdited() {
		// Rebuilt from the texts alone, so a value set for a field that isn't shown is dropped at
		// the first edit.
		_values.clear();
		for (Map.Entry<IdentityField, Text> entry : _texts.entrySet()) {
			put(entry.getKey(), entry.getValue().getText());
		}
		// For example, with only the username required, typing a username while leaving the
		// password blank completes the page.
		setPageComplete(_values.keySet().containsAll(_required));
	}

	protected void fillTexts() {
		_filling = true;
		for (Map.Entry<IdentityField, Text> entry : _texts.entrySet()) {
			String value = _values.get(entry.getKey());
			entry.getValue().setText(value == null ? "" : value);
		}
		_filling = false;
		setPageComplete(_values.keySet().containsAll(_required));
	}

	/** Empty values count as absent. */
	private void put(IdentityField field, String value) {
		if (value != null && !value.isEmpty()) {
			_values.put(field, value);
		}
	}

	protected final Set<IdentityField> _required;
	private final Set<IdentityField> _shown;
	private final Map<IdentityField, Text> _texts = new EnumMap<IdentityField, Text>(IdentityField.class);
	private final Map<IdentityField, String> _values = new EnumMap<IdentityField, String>(IdentityField.class);
	private boolean _filling;
}
