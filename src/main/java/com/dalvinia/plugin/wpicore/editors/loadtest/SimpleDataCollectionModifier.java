package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.DataCollectionConfiguration;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationSelector;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * A configuration modifier that adds convenience listeners to the control
 * (particularly to support automatic commit), which can be added when the
 * specialized control should not require user interaction beyond activating
 * the control (see {@link #setConfiguration(DataCollectionConfiguration)}).
 * Also, this base class exposes convenience methods for specialized subclasses
 * to get and set the controls.
 *
 * @param <M> the configuration type.
 */
public class SimpleDataCollectionModifier<M extends DataCollectionConfiguration> {
    /**
     * With a null title the controls sit in a plain composite; otherwise they sit in a group
     * titled with it. Rows stack vertically in creation order: sample period, detailed durations,
     * URL metrics.
     */
    public SimpleDataCollectionModifier(Composite parent, boolean autocommit, String title) {
        if (title == null) {
            _control = new Composite(parent, SWT.NONE);
        } else {
            Group grp = new Group(parent, SWT.NONE);
            grp.setText(title);
            _control = grp;
        }
        _control.setLayout(new RowLayout(SWT.VERTICAL));
        _autocommit = autocommit;
        _sample_period = createSamplePeriod(_control);
        _detailed_durations = createButton("Detailed_Page_Durations");
        _url_metrics = createButton("Individual_URL_Metrics");
    }

    /**
     * The sample period may be given in seconds or minutes, with a scalar of at least 1 and at
     * most three digits.
     */
    private static DurationSelector createSamplePeriod(Composite parent) {
        Composite row = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        layout.spacing = 1;
        row.setLayout(layout);
        Label lbl = new Label(row, SWT.NONE);
        lbl.setText(TextFactory.getText("DataCollectionViewer.sample_period") + " ");
        DurationSelector selector =
                new DurationSelector(row, EnumSet.range(Duration.Unit.SECONDS, Duration.Unit.MINUTES));
        selector.setMinimumScalarValue(1);
        selector.setMaxScalarByDigits(3);
        return selector;
    }

    protected Button createButton(String key) {
        Button button = new Button(_control, SWT.CHECK);
        button.setText(TextFactory.getText(key));
        return button;
    }

    /**
     * True only for an autocommit modifier that has not yet had a configuration set. This keeps
     * the checkbox listeners from being added more than once.
     */
    protected boolean shouldAttachCommitListeners() {
        return _autocommit && (_configuration == null);
    }

    /**
     * Associates the configuration with this panel, resetting the controls as
     * necessary.
     * 
     * @param configuration The configuration.
     */
    public void setConfiguration(M configuration) {
        // Evaluated before the assignment, because the check tests whether a configuration was
        // already set.
        boolean attachlisteners = shouldAttachCommitListeners();
        _configuration = configuration;
        refresh();
        // The listeners read _configuration when they fire, so a later setConfiguration redirects
        // them to the new configuration without adding new listeners.
        if (attachlisteners) {
            _detailed_durations.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    _configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
                }
            });

            _url_metrics.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    _configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
                }
            });
        }
    }

    /**
     * If not automatically committing, call this method to save the control
     * settings to the data collection configuration.
     */
    public void commitChanges() {
        // The sample period has no autocommit listener, so this is the only place it is written
        // back, even in autocommit mode.
        _configuration.setSampleCollectionPeriod(_sample_period.getSelection());
        _configuration.setAllTransactionMetricsEnabled(_url_metrics.getSelection());
        _configuration.setDetailedPageDurationsEnabled(_detailed_durations.getSelection());
    }

    public Control getControl() {
        return _control;
    }

    /**
     * Copies the configuration's values into the controls. It needs a configuration to have been
     * set first.
     */
    public void refresh() {
        _sample_period.setSelection(_configuration.getSampleCollectionPeriod());
        _url_metrics.setSelection(_configuration.isAllTransactionMetricsEnabled());
        _detailed_durations.setSelection(_configuration.isDetailedPageDurationsEnabled());
    }

    protected final Composite _control;
    protected final Button _url_metrics;
    protected final Button _detailed_durations;
    protected final DurationSelector _sample_period;

    /**
     * Keep a reference to the configuration so that we can set fields always,
     * even with automatic commit.
     */
    protected M _configuration;
    protected final boolean _autocommit;
}
