/*
 * A wizard page showing a group of CredentialOption rows, built either as a form-toolkit form or
 * as a plain composite, both through createToggleGroup. The grid uses the widest option's column
 * count, so every option lays out in the same grid. Preferred selections and a toggle listener can
 * be set before the controls exist, and createControl applies them once the group is built. The
 * selected option's index, object and suggested identity are found by scanning the options in
 * order.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CredentialSharingPage extends PlainTextWizardPage {
    public CredentialSharingPage(String name, FormToolkitCreator ftc, CredentialOption... options) {
        super(name, ftc);

        Assert.isNotNull(options);
        _options = options;
    }

    @Override
    protected Form createToolkitControl(Composite parent) {
        // In the form path, the group sits in the form body, and both the group and the options
        // are adapted to the toolkit's look.
        Form form = super.createToolkitControl(parent);
        parent = form.getBody();

        FormToolkit toolkit = _toolkit_creator.getToolkit();
        createToggleGroup(parent);
        toolkit.adapt(_toggle_group);

        for (CredentialOption option : _options) {
            option.createControl(_toggle_group, toolkit, _column_count);
        }

        return form;
    }

    private void createToggleGroup(Composite parent) {
        _toggle_group = new Group(parent, SWT.NONE);
        _toggle_group.setText(TextFactory.getText("AuthenticationWizard.share.toggle_title"));

        for (CredentialOption opt : _options) {
            int cols = opt.countColumns();
            // The column count starts at 1 and only grows. For example, options with 2 and 3
            // columns give a 3-column grid.
            if (cols > _column_count) {
                _column_count = cols;
            }
        }
        _toggle_group.setLayout(new GridLayout(_column_count, false));

        _toggle_group.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL));
    }

    @Override
    protected Control createPlainControl(Composite parent) {
        // The plain path stacks the wrapped top text and the group in a TableWrapLayout composite.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new TableWrapLayout());

        Control toptext = super.createPlainControl(parent);
        createTextWrapData(toptext, _suggested_height);

        createToggleGroup(parent);
        for (CredentialOption option : _options) {
            option.createControl(_toggle_group, _column_count);
        }

        return parent;
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);

        // Preferred selections stored before the controls existed are applied now that the options
        // are built.
        if (_preferred_selections != null) {
            setPreferredSelections(_preferred_selections);
        }

        if (_button_listener != null) {
            // The listener is attached only here, which is why setToggleListener refuses calls
            // after creation.
            for (CredentialOption option : _options) {
                option.addToggleListener(_button_listener);
            }
        }
    }

    public void setPreferredSelections(int... selections) {
        _preferred_selections = selections;

        // if the options have already been created, set them now
        if (_toggle_group == null) {
            return;
        }

        setSelectedOption(findBestOption());
    }

    private int findBestOption() {
        // The first preferred index whose option is enabled wins. For example, preferences {2, 0}
        // with option 2 disabled choose 0. Each index must lie within _options, or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int option : _preferred_selections) {
            if (_options[option].isEnabled()) {
                return option;
            }
        }
        return -1;
    }

    private void setSelectedOption(int option) {
        for (int i = _options.length - 1; i >= 0; --i) {
            // Only the chosen index is selected and all others are cleared; -1 clears every
            // option.
            _options[i].setSelected(i == option);
        }
    }

    public int getSelectedOptionId() {
        for (int i = 0; i < _options.length; i++) {
            // If several options are selected, the lowest index is returned.
            if (_options[i].isSelected()) {
                return i;
            }
        }

        // no option is selected
        return -1;
    }

    public CredentialOption getSelectedOption() {
        int id = getSelectedOptionId();
        if (id < 0) {
            return null;
        }

        return _options[id];
    }

    public Identity suggestIdentity(FixedIdentity hint) {
        // The first selected option decides the identity; with none selected the result is null.
        for (CredentialOption option : _options) {
            if (option.isSelected()) {
                return option.suggestIdentity(hint);
            }
        }

        return null;
    }

    public void setToggleListener(SelectionListener listener) {
        if (_toggle_group != null) {
            throw new IllegalStateException("control already created");
        }

        _button_listener = listener;
    }

    private SelectionListener _button_listener;
    private Group _toggle_group;

    private int _column_count = 1;
    private int[] _preferred_selections = null;

    private final CredentialOption[] _options;
}
