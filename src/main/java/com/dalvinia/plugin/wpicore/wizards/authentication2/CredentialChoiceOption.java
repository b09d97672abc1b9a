/*
 * A credential option that adds a read-only drop-down of named choices after the option's own
 * controls. Subclasses supply the choices and the preferred index. The rendered list is kept so
 * the combo's selection index maps back to the item. When a ProRequirementSynchronizer2 is given,
 * selection changes in the combo or the option button refresh it. Its monitor then sets the key's
 * flag from the current selection and whether the option is selected.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class CredentialChoiceOption<C extends iNamed> extends CredentialOption {
	/**
	 * @param key
	 *            used both as the requirements key and to determine if
	 *            additional requirements exist for pro
	 */
	public CredentialChoiceOption(String label, ProRequirementSynchronizer2 requires_pro,
			ProRequirementSynchronizer2.Key key) {
		super(label, requires_pro, key);
	}

	protected abstract List<C> getChoices();

	/**
	 * The default picks the first entry.
	 */
	protected int findPreferredSelection(List<C> choices) {
		return 0;
	}

	@Override
	public int countColumns() {
		// One extra grid column holds the combo.
		return super.countColumns() + 1;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The combo must already exist, so calling this before createControl throws a
		// NullPointerException.
		_choices.setEnabled(enabled);
	}

	private void createCombo(Composite parent) {
		_choices = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		_choices.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_rendered_choice_list = getChoices();
		// With no choices, the option and the combo are disabled and no enable syncing is
		// attached, so the combo stays disabled.
		if (_rendered_choice_list.isEmpty()) {
			setEnabled(false);
		} else {
			for (C item : _rendered_choice_list) {
				String name = item.getName();

				// The Pro suffix is added only when a synchronizer exists, the key is a pro
				// feature, and the subclass reports that this item needs it.
				if (_requires_pro != null && _key.isProFeature() && testSelectionRequiresPro(item)) {
					name += " " + TextFactory.getText("Pro");
				}
				_choices.add(name);
			}

			_choices.select(findPreferredSelection(_rendered_choice_list));

			Button btn = getButton();
			// The combo starts enabled only if the option button is selected, and it is then tied
			// to that button's state.
			_choices.setEnabled(btn.getSelection());
			ControlEnableSynchronizer.synchronize(btn, _choices, false);
		}

		if (_requires_pro != null) {
			_requires_pro.addMonitor(new ProRequirementSynchronizer2.ProRequirementMonitor() {
				@Override
				public void testProRequirement(ProRequirementSynchronizer2 synchronizer) {
					requireProBySelection();
				}
			});

			Listener listener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					_requires_pro.refresh();
				}
			};

			_choices.addListener(SWT.Selection, listener);
			getButton().addListener(SWT.Selection, listener);
		}
	}

	@Deprecated
	protected boolean testSelectionRequiresPro(C selection) {
		return false;
	}

	@Deprecated
	private void requireProBySelection() {
		if (_requires_pro != null) {
			// The flag is set only while the option is selected, and then only if the selection
			// needs pro or the key is a gateway to a pro feature.
			_requires_pro.setFlag(_key, (testSelectionRequiresPro(getSelection()) || _key.isGatewayToProFeature())
					&& super.isSelected());
		}
	}

	@Override
	public void createControl(Composite parent, int columns) {
		// At least two columns are needed: the superclass gets one fewer, and the last column
		// holds the combo.
		Assert.isTrue(columns >= 2);

		super.createControl(parent, columns - 1);
		createCombo(parent);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit, int columns) {
		Assert.isTrue(columns >= 2);

		super.createControl(parent, toolkit, columns - 1);
		createCombo(parent);
		toolkit.adapt(_choices);
	}

	public C getSelection() {
		int idx = _choices.getSelectionIndex();
		// The index is -1 when nothing is selected, for example with an empty choice list.
		if (idx < 0) {
			return null;
		}

		return _rendered_choice_list.get(idx);
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);

		// The combo follows the selection state before the pro requirement is re-evaluated.
		_choices.setEnabled(b);

		if (_requires_pro != null) {
			_requires_pro.refresh();
		}
	}

	private List<C> _rendered_choice_list;
	private Combo _choices;
}
