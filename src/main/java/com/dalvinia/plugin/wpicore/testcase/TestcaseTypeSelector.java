package com.dalvinia.plugin.wpicore.testcase;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * User interface element that enables or prompts a user to select a test case
 * type. Use this element in a dialog for a user to make a choice when they
 * don't have a test case available or when they aren't sure what type of test
 * case to create. Once the user makes a selection, the selector will show
 * them the appropriate user interface based on that selection. Each choice
 * must supply its own user interface component. The selections are styled as
 * radio buttons.
 */
public class TestcaseTypeSelector {

    /**
     * @param parent
     *            The parent widget
     * @param label
     *            The label for the selector
     */
    
    public TestcaseTypeSelector(Composite parent, String label) {

        // The group stacks two areas vertically. The radio button row takes its natural height,
        // and the child area takes the remaining space.
        _control = new Group(parent, SWT.NONE);
        _control.setText(label);
        _control.setLayout(new GridLayout(1, false));

        _selector_area = new Composite(_control, SWT.NONE);
        final RowLayout button_layout = new RowLayout(SWT.HORIZONTAL);
        button_layout.center = true;
        button_layout.justify = true;
        _selector_area.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        _selector_area.setLayout(button_layout);

        _child_area = new Composite(_control, SWT.NONE);
        _child_area.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // A StackLayout shows only topControl. Until a type is selected or a background label is
        // set, topControl is null and the child area is blank.
        _child_layout = new StackLayout();
        _child_area.setLayout(_child_layout);

        // One listener is shared by every radio button. It reads the type and client control from
        // the button's data when the event occurs, so a type with no client control clears the
        // child area.
        _button_listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT also sends a selection event to the radio button that loses the selection,
                // so events from a button that is not selected are ignored.
                if (!((Button) e.widget).getSelection()) return;
                TestcaseType type = (TestcaseType) e.widget.getData(TYPE_KEY);
                Control topctrl = (Control) e.widget.getData(CHILD_CONTROL_KEY);
                _child_layout.topControl = topctrl;
                _child_area.layout();
                fireSelectionChanged(type);
            }
        };
        
        // The default types are registered during construction, so a later addType for any of them
        // throws IllegalStateException.
        for(TestcaseType t : TestcaseType.getDefaultTypes()) 
        	addType(t);
    }

    /**
     * Adds a test case type. The selector must maintain a unique list of test
     * case types.
     * 
     * @param type
     *            Add the type into the list of user interfaces available to
     *            the user.
     * @exception IllegalStateException
     *                Thrown if the type is already registered
     */
    public void addType(TestcaseType type) {

        // Uniqueness is checked with equals on the type stored in each button's data, so two equal
        // types cannot both get a button.
        if (getButton(type) != null) throw new IllegalStateException("type already registered");
        final Button typebutton = new Button(_selector_area, SWT.RADIO);
        typebutton.setText(type.getLabel());
        typebutton.setData(TYPE_KEY, type);
        _selection_buttons.add(typebutton);
        typebutton.addSelectionListener(_button_listener);
    }

    /**
     * Removes a test case type. Use this method to dynamically modify the list
     * of available user interface components.
     * 
     * @param type
     *            The type to remove from the list of available user
     *            interfaces. If this parameter is not found in the list, this
     *            method silently ignores the request.
     */
    public void removeType(TestcaseType type) {

        final Button typebutton = getButton(type);
        if (typebutton == null) return;
        // Removing a type also disposes its client control, so the selector owns any control
        // passed to setClientControl.
        final Control childcontrol = (Control) typebutton.getData(CHILD_CONTROL_KEY);
        if (childcontrol != null) childcontrol.dispose();
        _selection_buttons.remove(typebutton);
        typebutton.dispose();
    }

    private Button getButton(TestcaseType type) {

        // A null type throws NullPointerException here, and so does every public method that looks
        // up a button.
        for (final Button button : _selection_buttons) if (type.equals(button.getData(TYPE_KEY))) return button;
        return null;
    }

    /**
     * Gets the selected item, or <code>null</code> if the user hasn't selected
     * an element.
     * 
     * @return The selected test case.
     */
    public TestcaseType getSelection() {

        // Radio buttons in one parent allow at most one selection, so the first selected button
        // found is the only one.
        for (final Button button : _selection_buttons) if (button.getSelection())
            return (TestcaseType) button.getData(TYPE_KEY);
        return null;
    }

    /**
     * Gets the SWT user interface control that this selector represents.
     * 
     * @return The UI control.
     */
    public Control getControl() {

        return _control;
    }

    /**
     * Gets the composite in which an external client will install the
     * components that the user sees when selecting a UI for a test case type.
     * Use this method in conjunction with
     * {@link #setClientControl(TestcaseType, Control)}.
     * 
     * @return The composite available for external elements.
     */
    public Composite getComposite() {

        return _child_area;
    }

    /**
     * Sets the user interface component for an item in the selector. A test
     * case type can have only one component. The parent of the control must be
     * the composite returned by {@link #getComposite()}.
     * 
     * @param type
     *            The test case type
     * @param ctrl
     *            The UI component shown when the type is selected
     * @exception NoSuchElementException
     *                Thrown if the type was not added to the user interface
     *                previously via a call to {@link #addType(TestcaseType)}
     */
    public void setClientControl(TestcaseType type, Control ctrl) {

        final Button button = getButton(type);
        if (button == null) throw new NoSuchElementException(type.toString());
        // This replaces any earlier control for the type without disposing it. The change shows on
        // the next selection, not immediately.
        button.setData(CHILD_CONTROL_KEY, ctrl);
    }

    /**
     * Sets a default label for the selector before the user selects an
     * element.
     * 
     * @param icon
     *            The background label icon
     * @param text
     *            the text to display next to the icon
     */
    public void setBackgroundLabel(Image icon, String text) {

        // The placeholder is created once and reused, so repeated calls only update its icon and
        // text.
        if (_placeholder == null) _placeholder = new NoSelectionPlaceholder(_child_area);
        _placeholder.set(icon, text);
        // The placeholder becomes visible only if nothing is showing yet, so it never hides a
        // selected type's control.
        if (_child_layout.topControl == null) _child_layout.topControl = _placeholder.getControl();
    }

    /**
     * Notifies all clients that the selection has changed.
     * 
     * @param type
     *            The newly selected type
     */
    protected void fireSelectionChanged(TestcaseType type) {

        // A RuntimeException from one listener is logged and the loop continues, so the remaining
        // listeners are still notified. Errors are not caught.
        for (final TestcaseTypeSelectorListener listener : _listeners) try {
            listener.selectionChanged(this, type);
        } catch (final RuntimeException re) {
            Debug.log.out("TestcaseTypeSelector.fireSelectionChanged -", re);
        }
    }

    /**
     * Adds a test case type selector listener.
     * 
     * @param listener
     *            The listener to add
     */
    public void addListener(TestcaseTypeSelectorListener listener) {

        // Null listeners are rejected here, so fireSelectionChanged never calls a null entry.
        Assert.isNotNull(listener);
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }

    /**
     * Removes a test case type selector listener.
     * 
     * @param listener
     *            The listener to remove
     */
    public void removeListener(TestcaseTypeSelectorListener listener) {

        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }

    // inner helpers
    private static final class NoSelectionPlaceholder {

        private final Composite _control;
        private final Label _icon;
        private final Label _message;

        NoSelectionPlaceholder(Composite parent) {

            _control = new Composite(parent, SWT.NONE);
            final RowLayout layout = new RowLayout(SWT.HORIZONTAL);
            layout.center = true;
            _control.setLayout(layout);
            _icon = new Label(_control, SWT.NONE);
            _message = new Label(_control, SWT.NONE);
        }

        public void set(Image icon, String message) {

            _icon.setImage(icon);
            _message.setText(message);
        }

        public Control getControl() {

            return _control;
        }
    }

    // data
    private final Group _control;
    private final Composite _selector_area;
    final Composite _child_area;
    private final List<Button> _selection_buttons = new ArrayList<Button>(4); // Use
                                                                                // 4
                                                                                // as
                                                                                // default
                                                                                // for
                                                                                // initial
                                                                                // sizing.
    private final SelectionListener _button_listener;
    private NoSelectionPlaceholder _placeholder;
    private TestcaseTypeSelectorListener[] _listeners;
    final StackLayout _child_layout;

    {
        // This starts as an empty array so fireSelectionChanged can iterate before any listener is
        // added.
        _listeners = new TestcaseTypeSelectorListener[0];
    }

    // static data
    private static final String CHILD_CONTROL_KEY = "ChildControl"; //$NON-NLS-1$
    private static final String TYPE_KEY = "TestcaseType"; //$NON-NLS-1$
}
