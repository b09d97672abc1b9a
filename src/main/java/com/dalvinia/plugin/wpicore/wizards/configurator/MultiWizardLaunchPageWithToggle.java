/*
 * A wizard launch page that adds an "advanced" check box below the inherited option controls.
 * Listeners may be registered before or after the controls exist: each is stored and attached when
 * the check box is created, and attached at once if it already exists. The label comes from
 * configureText, so that call must precede createPrimaryControl, or the box shows the empty
 * default text. isAdvancedSelected reads the live check box, so it works only after the control
 * has been created.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.composite.MultiWizardLaunchPage;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class MultiWizardLaunchPageWithToggle extends MultiWizardLaunchPage {

    public MultiWizardLaunchPageWithToggle(String name, FormToolkitCreator ftc, SubWizardOption[] options) {
        super(name, ftc, options);
    }

    public Control createPrimaryControl(Composite parent) {
        // A one-column wrapper holds the inherited control, which fills the space, above the check
        // box anchored bottom-left. The wrapper becomes the page control and is returned.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout());

        Control ctrl = super.createPrimaryControl(parent);
        ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		_advanced_toggle = new Button(parent, SWT.CHECK);
		_advanced_toggle.setText(_toggle_text);
		_advanced_toggle.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));

		// Attaches every listener registered before the check box existed.
		for (SelectionListener listener : _toggle_listeners) {
			_advanced_toggle.addSelectionListener(listener);
		}

		setControl(parent);

		return parent;
    }

    public void configureText(String prefix, Object[] title_params, Object[] description_params, Object[] message_params, Object[] wiz_text_params) {
        super.configureText(prefix, title_params, description_params, message_params, wiz_text_params);
        // The label key is the prefix plus ".advanced_toggle", for example
        // "WizardLaunchPage.expertWizards.advanced_toggle".
        _toggle_text = TextFactory.getText(prefix+".advanced_toggle"); //$NON-NLS-1$
    }

    public boolean isAdvancedSelected() {
        return _advanced_toggle.getSelection();
    }

    public void addAdvancedToggleListener(SelectionListener listener) {
        // The listener must not be null. It is both stored and, if the check box already exists,
        // attached immediately.
        Assert.isNotNull(listener);
        _toggle_listeners = ArrayUtils.addTo(_toggle_listeners, listener);
        if (_advanced_toggle != null) {
            _advanced_toggle.addSelectionListener(listener);
        }
    }

    private String _toggle_text = ""; //$NON-NLS-1$
    private Button _advanced_toggle;
    private SelectionListener[] _toggle_listeners = new SelectionListener[0];
}
