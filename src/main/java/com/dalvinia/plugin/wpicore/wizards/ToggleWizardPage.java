/*
 * A wizard page that adds a titled group of radio buttons below the plain-text page, with one
 * button per toggle key suffix. Labels, the selected index, disabled flags and selection listeners
 * can all be set before the buttons exist. They are kept in fields and applied when
 * createToolkitControl or createPlainControl builds the buttons. The first time any button is
 * selected, the page is marked complete.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 *  Adds radio buttons to the text-only page.
 */
public class ToggleWizardPage extends PlainTextWizardPage {
    
    /**
     * The suffix count fixes the number of buttons. Labels start as empty strings so that buttons
     * built before configureText runs still get non-null text.
     */
    public ToggleWizardPage(final String name, FormToolkitCreator ftc, String... toggle_key_suffixes) {
        super(name, ftc);
        _toggle_suffixes = toggle_key_suffixes;
        _toggle_text = new String[_toggle_suffixes.length];
        Arrays.fill(_toggle_text, "");
    }
    
    
    /**
     *  Same as PlainTextWizardPage version except for the added suffixes.
     */
    public void configureText(String prefix, 
                              @SuppressWarnings("hiding") Object[] title_params, 
                              @SuppressWarnings("hiding") Object[] description_params, 
                              @SuppressWarnings("hiding") Object[] message_params, 
                              @SuppressWarnings("hiding") Object[] wiz_text_params) {
        super.configureText(prefix, title_params, description_params,
                            message_params, wiz_text_params);
        
        // The group title key is the prefix plus ".toggle_title". The title is stored for a group
        // created later and applied at once if the group already exists.
        _toggle_title_text = TextFactory.getText(prefix + ".toggle_title"); //$NON-NLS-1$
        if (_toggle_group != null) {
            _toggle_group.setText(_toggle_title_text);
        }
        
        // Each label key is the prefix joined directly to its suffix, with no separator added.
        // Before the buttons exist, _toggles is null and only the label array is filled;
        // afterwards each existing button is relabelled too.
        for (int btn_idx = _toggle_suffixes.length - 1; btn_idx >= 0; --btn_idx) {
            _toggle_text[btn_idx] = TextFactory.getText(prefix + _toggle_suffixes[btn_idx]);
            Button btn = null;
            if (_toggles != null) {
                btn = _toggles[btn_idx];
            }
            if (btn != null) {
                btn.setText(_toggle_text[btn_idx]);
            }
        }
    }
    
    
    /**
     *  Same as PlainTextWizardPage version except for the added suffixes.
     */
    protected Form createToolkitControl(Composite parent) {
        // The toggle group goes into the form body, after whatever the superclass placed there.
        Form form = super.createToolkitControl(parent);
        parent = form.getBody();
        FormToolkit toolkit = _toolkit_creator.getToolkit();
        createToggleGroup(parent);
        toolkit.adapt(_toggle_group);
        
        // Buttons are built from the stored labels, and initButtonState applies any enable and
        // selection state recorded earlier.
        _toggles = new Button[_toggle_text.length];
        for (int idx = 0; idx < _toggles.length; ++idx) {
            Button btn = toolkit.createButton(_toggle_group, _toggle_text[idx], SWT.RADIO);
            _toggles[idx] = btn;

            initButtonState(idx);
        }
        
        // This runs only after every button exists, because attaching iterates over _toggles.
        attachCompletionListeners();
        
        return form;
    }


    private void createToggleGroup(Composite parent) {
        _toggle_group = new Group(parent, SWT.NONE);
        _toggle_group.setText(_toggle_title_text);
        _toggle_group.setLayout(new RowLayout(SWT.VERTICAL));
        _toggle_group.setLayoutData(new TableWrapData(128, 128));
    }


    private void initButtonState(int idx) {
        Button btn = _toggles[idx];
        // BitSet bits start clear, so every option is enabled unless setToggleOptionEnabled
        // disabled it. Only the button at _selected_option (0 by default) starts selected.
        btn.setEnabled(!_toggle_disabled.get(idx));
        btn.setSelection(idx == _selected_option);
    }
    
    
    /**
     *  Same as PlainTextWizardPage version, except that it adds the 
     *  the specified radio buttons.
     */
    protected Control createPlainControl(Composite parent) {
        // The text and the toggle group are wrapped in a new composite with a TableWrapLayout so
        // they stack. That wrapper, not the text control, is returned.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new TableWrapLayout());
        Control toptext = super.createPlainControl(parent);
        createTextWrapData(toptext, _suggested_height);
        
        createToggleGroup(parent);
        
        _toggles = new Button[_toggle_text.length];
        for (int idx = 0; idx < _toggles.length; ++idx) {
            Button btn = new Button(_toggle_group, SWT.RADIO);
            btn.setText(_toggle_text[idx]);
            _toggles[idx] = btn;
            
            initButtonState(idx);
        }
        
        attachCompletionListeners();
        
        return parent;
    }
    
    
    public int getSelectedToggleOption() {
        // Before the buttons exist, this returns the last stored option.
        if (_toggles == null) {
            return _selected_option; // not sure what else to do here
        }
        for (int idx = 0; idx < _toggles.length; ++idx) {
            if (_toggles[idx].getSelection()) {
                return idx;
            }
        }
        // Returns -1 when no button is selected. For example, if the stored option was 5 with
        // three buttons, none starts selected.
        return -1;
    }
    
    
    public void setSelectedToggleOption(int option) {
        // The option is stored so that buttons created later start with it. A value outside 0 to
        // n-1 deselects every existing button.
        _selected_option = option;
        if (_toggles != null) {
            for (int idx = 0; idx < _toggles.length; ++idx) {
                _toggles[idx].setSelection(idx == option);
            }
        }
    }
    
    
    public void setToggleOptionEnabled(int option, boolean enable) {
        // The flag is recorded so that later-created buttons honour it. Once the buttons exist,
        // the option must index an existing button.
        _toggle_disabled.set(option, !enable);
        Button btn = null;
        if (_toggles != null) {
            btn = _toggles[option];
        }
        if (btn != null) {
            btn.setEnabled(enable);
        }
    }
    
    
    /**
     * Before the buttons exist, listeners are queued and attached later by
     * attachCompletionListeners. After that, each listener is added to every button.
     */
    public void addSelectionListener(SelectionListener listener) {
        if (_toggles != null) {
            attachSelectionListener(listener);
        } else {
            if (_listeners == null) {
                _listeners = new ArrayList<SelectionListener>(2);
            }
            _listeners.add(listener);
        }
    }
    
    
    /**
     * Before the buttons exist, removal only drops the listener from the queue.
     */
    public void removeSelectionListener(SelectionListener listener) {
        if (_toggles != null) {
            for (Button btn : _toggles) {
                btn.removeSelectionListener(listener);
            }
        } else if (_listeners != null) {
            _listeners.remove(listener);
        }
    }
    
    
    private void attachSelectionListener(SelectionListener listener) {
        for (Button btn : _toggles) {
            btn.addSelectionListener(listener);
        }
    }
    
    
    private void attachCompletionListeners() {
        // This listener fires once: the first selection of any button marks the page complete,
        // then removes the listener from all buttons.
        attachSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                setPageComplete(true);
                removeSelectionListener(this);
            }
        });
        
        if (_listeners != null) {
            for (SelectionListener sl : _listeners) {
                attachSelectionListener(sl);
            }
            // Clearing the queue keeps queued listeners from being attached twice if the controls
            // are built again.
            _listeners = null;
        }
    }
    
    
    /**
     * Holds listeners added before the buttons exist. It is null when nothing is queued.
     */
    private Collection<SelectionListener> _listeners = null;

    
    /**
     *  Suffixes for the toggle key values, for example "option0".
     *  There may be any number of options, but each one requires a key value.
     */
    private final String[] _toggle_suffixes;
    
    
    /**
     *  Toggle group that holds the buttons.
     */
    private Group _toggle_group = null;

    
    /**
     *  Text for the toggle group title.
     */
    private String _toggle_title_text = "";

    
    /**
     *  Array of text for the toggle buttons.
     */
    private final String[] _toggle_text;
    
    
    /**
     *  The toggle buttons, created as needed.
     */
    private Button[] _toggles = null;
    
    
    /**
     *  Index of the selected toggle option.
     */
    private int _selected_option = 0;


    /**
     * A set bit means that option is disabled.
     */
    private final BitSet _toggle_disabled = new BitSet();
    
    
}
