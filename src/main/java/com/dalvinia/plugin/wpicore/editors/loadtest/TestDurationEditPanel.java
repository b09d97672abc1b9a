/*
 * Shows a fixed run length next to a "run to completion" checkbox, and turns them into a test
 * duration configuration. The panel holds a fixed-duration config and a run-to-completion config
 * at the same time, and the checkbox decides which one getConfiguration returns. setSelection must
 * run before getConfiguration or durationChanged, because it is what fills both config fields.
 * Edits in the duration widget are capped, written into the fixed config and reported to the
 * EditPanelUser. Toggling the checkbox only reports the event.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * A UI panel for editing the test duration.
 */
public class TestDurationEditPanel
    extends Group
    implements SelectionListener
{
    /**
     * Receives DURATION_SCALAR after each duration edit and DURATION_TYPE after each checkbox
     * toggle; widgetSelected routes both.
     */
    private EditPanelUser _user;
    public static final String ID = "TestDurationEditPanel";

    private DurationWidget _duration_selector;
    /**
     * Both configs are kept so that toggling the checkbox back and forth loses neither one; each
     * branch of setSelection assigns both fields.
     */
    private FixedDurationConfiguration _fixed_config;
    private RunToCompletionConfiguration _runto_config;
    private Button _completion_button;

    public TestDurationEditPanel(
        Composite parent
    ,   EditPanelUser user
    )
    {
        super(parent, SWT.NONE);
        _user = user;

        // Three columns: the label and the widget (span 2) fill the first row, and the checkbox
        // (span 3) takes a row of its own.
        setLayout(new GridLayout(3, false));

        setText(TextFactory.getText("TestDurationEditPanel.title"));

        Label duration_label = new Label(this, SWT.NONE);
        duration_label.setText(TextFactory.getText("TestDurationEditPanel.run_for") + " ");
        duration_label.setToolTipText(TextFactory.getText("TestDurationEditPanel.run_for.tooltip"));
        duration_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        _duration_selector = new DurationWidget(this, SWT.NONE, true, EnumSet.of(Duration.Unit.MINUTES, Duration.Unit.HOURS));
        _duration_selector.setMaxScalarByDigits(SystemProperties.getInstance().getMaxTestPlanDurationDigits());
        _duration_selector.setToolTipText(TextFactory.getText("TestDurationEditPanel.duration_tooltip"));
        _duration_selector.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
        _duration_selector.setMinimumScalarValue(1);

        _completion_button = new Button(this, SWT.CHECK);
        _completion_button.setText(TextFactory.getText("TestDurationEditPanel.completion"));
        _completion_button.setToolTipText(TextFactory.getText("TestDurationEditPanel.completion.tooltip"));
        _completion_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));

        _duration_selector.setFocus();

        layout();

        _duration_selector.addSelectionListener(this);
        _completion_button.addSelectionListener(this);
    }

    /**
     * Update the inflight status of this test plan editor.  If the test is active, indicate the remaining duration
     * of this test and indicate if the test is aware of any extant users.  If the extant users are > 0, it will never
     * naturally complete.
     *
     * @param milliseconds the remaining test plan time, in milliseconds
     * @param extant_users the total number of extant users
     */
    public void setInflightStatus(
        long milliseconds
    ,   long extant_users
    )
    {
        // The checkbox is enabled only when no time is left and no users remain, counting
        // negatives as zero. For example, (0, 0) enables it, while (5000, 0) or (0, 3) disables
        // it.
        _completion_button.setEnabled(milliseconds <= 0L && extant_users <= 0L);
        _duration_selector.setInflightDuration(Duration.millisecondsToDuration(milliseconds));
    }

    /**
     * Set the current test plan and test duration configuration.
     *
     * @param config the test duration configuration to show
     * @param hint_milliseconds default value, if the config cannot be understood
     */
    public void setSelection(
        TestDurationConfiguration config
    ,   long hint_milliseconds
    )
    {
        // With no config, a fixed duration built from the hint is used, so the code below always
        // has a config to split.
        if (config == null) {
            config = new FixedDurationConfiguration(Duration.millisecondsToDuration(hint_milliseconds));
        }

        // Any config that is not fixed-duration is cast and treated as run-to-completion.
        if (config instanceof FixedDurationConfiguration) {
            _fixed_config = (FixedDurationConfiguration)config;
            _runto_config = new RunToCompletionConfiguration();
            _completion_button.setSelection(false); // fixed
        } else {
            _runto_config = (RunToCompletionConfiguration)config;
            // In completion mode the fixed config still gets the hint duration, so the widget has
            // a value to show and the user can untick the box without starting from nothing.
            _fixed_config = new FixedDurationConfiguration(Duration.millisecondsToDuration(hint_milliseconds));
            _completion_button.setSelection(true); // completion
        }

        // The widget always shows the fixed config's duration, even in completion mode. If that
        // duration can't be estimated, defaults are applied and it is read again.
        Duration dur = _fixed_config.getEstimatedDuration(null);
        if (dur == null) {
            _fixed_config.setDefaultRunConfiguration();
            dur = _fixed_config.getEstimatedDuration(null);
        }

        _duration_selector.setSelection(dur);
    }

    @Override
    protected void checkSubclass()
    {
    }

    public TestDurationConfiguration getConfiguration()
    {
        // Writes the current widget value into the same fixed config object before returning it;
        // an empty widget becomes a run duration of 0.
        if (!_completion_button.getSelection()) { // fixed duration selected
            Duration duration = _duration_selector.getSelection();

            if (duration != null) {
                _fixed_config.setRunDuration(duration);
            } else {
                _fixed_config.setRunDuration(0);
            }

            return _fixed_config;
        } else {
            return _runto_config;
        }
    }

    public void durationChanged()
    {
        Duration d = _duration_selector.getSelection();
        if (d != null) {
            // Caps the entry at 9999 hours. The widget is rewritten only when min hands back a
            // different object than d, which happens when the entry was over the cap.
            Duration d_ = Duration.min(d, Duration.HOURS_9999);
            if (d != d_) {
                _duration_selector.setSelection(d_);
            }
            _fixed_config.setRunDuration(d_);
        }

        // The user is notified even when the widget holds no duration.
        _user.handleEvent(EditPanelUser.EventSource.DURATION_SCALAR);
    }

    /**
     * Returns the widget value directly; it is null when the widget holds nothing.
     */
    public Duration getTestDuration()
    {
        return _duration_selector.getSelection();
    }

    public void updateModifyItems(boolean modifiable)
    {
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // A checkbox click only reports the type change; any other selection source is taken as a
        // duration edit.
        if (e.widget == _completion_button) {
            _user.handleEvent(EditPanelUser.EventSource.DURATION_TYPE);
        } else {
            durationChanged();
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }
}
