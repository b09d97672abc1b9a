/*
 * Base for SWT forms that edit a ramp-style test plan. createControl wraps a new two-column grid
 * composite, subclasses fill it in createContents, and they convert values to and from an
 * ISteppedTestPlanFactory. Each add*Selector helper places a label and widget (or a full-width
 * optional spinner) and registers a handler that copies its value to and from LegacyTestPlan under
 * a key. The helper then loads every registered handler at once. On each user change it stores
 * every handler and notifies the EditPanelUser with TEST_PLAN, so the LegacyTestPlan keys are the
 * state the widgets share.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public abstract class AbstractRampEditor {

    private Control _root_control;
    private EditPanelUser _user;

    /**
     * Leaves the form unbuilt; getControl returns null until createControl is called.
     */
    public AbstractRampEditor(EditPanelUser user) {
        _user = user;
    }

    /**
     * Builds the form during construction, so a subclass's createContents runs before that
     * subclass's own field initializers and constructor body. The handler list is already set
     * because this class's field initializers run before this body.
     */
    public AbstractRampEditor(Composite parent, EditPanelUser user) {
        _user = user;
        createControl(parent);
    }

    /**
     * The passed parent is replaced by a fresh wrapper, so every editor gets its own two-column
     * grid. Each label and widget pair from the helpers fills one row. The wrapper is what gets
     * returned.
     */
    public Control createControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));

        createContents(parent);

        // Assigned only after createContents returns, so a getControl call made from inside
        // createContents still sees the earlier value.
        _root_control = parent;

        return getControl();
    }

    protected abstract void createContents(Composite parent);

    public abstract ISteppedTestPlanFactory createTestPlan(long max_vus);

    /**
     * Imports the values from the ISteppedTestPlanFactory.  Returns true if there
     * were any validation warnings; false if they were clean.
     * 
     * @param testplan
     * @return true if there were validation warnings, false if they were clean
     */
    public abstract boolean importTestPlan(ISteppedTestPlanFactory testplan);

    /**
     * @return the widget that the form controls are built into.
     */
    public Control getControl() {
        return _root_control;
    }

    /**
     * One handler per registered widget: store copies the widget value into LegacyTestPlan and
     * load copies it back.
     */
    private interface PersistanceHandler {

        void store();

        void load();
    }

    private List<PersistanceHandler> _persistance_handlers = new ArrayList<PersistanceHandler>();

    protected DurationWidget addDurationSelector(Composite parent, String named, final String key, final long default_value) {
        Label l = new Label(parent, SWT.NONE);
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        l.setText(named);

        final DurationWidget selector = new DurationWidget(parent, SWT.NONE, EnumSet.of(Duration.Unit.SECONDS,
                Duration.Unit.MINUTES));
        // Only seconds and minutes are offered, and the scalar may not drop below 1.
        selector.setMinimumScalarValue(1);
        selector.setMaxScalarByDigits(3);
        selector.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        _persistance_handlers.add(new PersistanceHandler() {

            @Override
            public void store() {
                // Saved as milliseconds, and load converts back with
                // Duration.millisecondsToDuration, so this key holds a millisecond count.
                LegacyTestPlan.setValueFromKey(key, selector.getSelection().toMilliSeconds());

            }

            @Override
            public void load() {
                selector.setSelection(Duration.millisecondsToDuration(LegacyTestPlan.getValueFromKey(key, default_value)));

            }
        });
        // Calls the editor's load, which reloads every handler registered so far, so earlier
        // widgets are also reset from LegacyTestPlan.
        load();
        selector.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // Resolves to the editor's store, which writes all registered widgets before the
                // user is told the test plan changed.
                store();
                _user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);

            }

            // Default selection is ignored; only widgetSelected persists values and notifies the
            // user.
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        return selector;
    }

    protected Spinner addUserCountSelector(Composite parent, String named, final String key, final long default_value) {
        Label l = new Label(parent, SWT.NONE);
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        l.setText(named);

        final Spinner result = new Spinner(parent, SWT.BORDER);
        result.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // A seven-character limit fits the maximum of 9999999, and the minimum of 1 keeps the
        // count positive.
        result.setTextLimit(7);
        result.setMaximum(9999999);
        result.setMinimum(1);

        _persistance_handlers.add(new PersistanceHandler() {

            @Override
            public void store() {
                LegacyTestPlan.setValueFromKey(key, result.getSelection());

            }

            @Override
            public void load() {
                // The stored value is a long and is narrowed to int for the spinner.
                result.setSelection((int) LegacyTestPlan.getValueFromKey(key, default_value));

            }
        });
        load();
        result.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                store();
                _user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);

            }

            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        return result;
    }

    /**
     * Unlike the other helpers, this adds no separate label: the OptionalSpinner carries its own
     * texts and spans both grid columns.
     */
    protected OptionalSpinner addOptionalUserCountSelector(Composite parent, String default_named, String named, final String key,
            final long default_value) {

        final OptionalSpinner result = OptionalSpinner.embed(parent, default_named, named, SWT.NONE);
        result.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        result.getSpinner().setTextLimit(7);
        result.getSpinner().setMaximum(9999999);
        result.getSpinner().setMinimum(1);

        _persistance_handlers.add(new PersistanceHandler() {

            @Override
            public void store() {
                // Two keys are kept: key for the OptionalSpinner selection and key plus ".spinner"
                // for the inner spinner value, and both load with default_value as fallback.
                LegacyTestPlan.setValueFromKey(key, result.getSelection());
                LegacyTestPlan.setValueFromKey(key + ".spinner", result.getSpinner().getSelection());

            }

            @Override
            public void load() {
                // The inner spinner value is restored before the outer selection is set.
                result.getSpinner().setSelection((int) LegacyTestPlan.getValueFromKey(key + ".spinner", default_value));
                result.setSelection((int) LegacyTestPlan.getValueFromKey(key, default_value));

            }
        });
        load();
        result.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                store();
                _user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);

            }

            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        return result;
    }

    /**
     * Writes every registered widget to LegacyTestPlan in registration order.
     */
    public void store() {
        for (PersistanceHandler handler : _persistance_handlers) {
            handler.store();

        }

    }

    public void load() {
        for (PersistanceHandler handler : _persistance_handlers) {
            handler.load();

        }
    }

}
