/*
 * Builds an SWT panel of check boxes that mirrors a LoadtestAnalysisSettings object and writes the
 * user's choices back into it. The constructor reads each setting once to set the initial check
 * states. saveSettings then copies the current states into whatever settings object it is given.
 * Two options, average plus standard deviation and detailed durations, each own a row of value
 * check boxes; widgetSelected and updateButtonStates enable or disable that row to match its
 * option. The value check boxes hold their numbers only in their label text, so saveSettings gets
 * the numbers back by parsing those labels.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
 * Listens only to the two options that own value rows, so its selection events come from those
 * buttons.
 */
public class LoadtestAnalysisSelectionEditor extends Composite implements SelectionListener
{
    /**
     * When true, saveSettings also persists the settings by calling save on them; when false, the
     * caller only gets the updated object back.
     */
    private boolean _editing_preferences = false;
    private Button _maximum_duration;
    private Button _average_duration;
    private Button _average_wait_time;
    private Button _average_plus_stddev;
    /**
     * One check box per entry of AVAILABLE_STDDEV_FACTORS, in the same order; each label is the
     * factor as a plain integer, which saveSettings parses back.
     */
    private List<Button> _stddev_factors;
    private Button _percent_duration;
    /**
     * One check box per entry of AVAILABLE_DETAILED_PERCENTAGES; the stored values are in
     * thousandths, so 950 is shown as the fraction 0.95 formatted as a percent and parsed back to
     * 950 on save.
     */
    private List<Button> _percentage_fields;
    private Button _summary_failure_rate;
    private Button _page_failure_rate;
    private Button _txn_failure_rate;

    public LoadtestAnalysisSelectionEditor(Composite parent, LoadtestAnalysisSettings settings)
    {
        super(parent, SWT.NONE);
        
        setLayout(new GridLayout(1, false));
        
        /**
         * Duration options
         */
        Group duration_group = new Group(this, SWT.NONE);
        duration_group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true, false));
        duration_group.setText(TextFactory.getText("Duration_Goal"));
        // Two columns: single options span both, while each value row puts a 10 by 10 spacer in
        // the first column to indent the row in the second.
        duration_group.setLayout(new GridLayout(2, false));
        
        Label prompt_label = new Label(duration_group, SWT.NONE);
        prompt_label.setText(TextFactory.getText("PerformanceAnalysisPage.duration_prompt"));
        prompt_label.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        
        _maximum_duration = new Button(duration_group, SWT.CHECK);
        _maximum_duration.setText(TextFactory.getText("Maximum_Duration"));
        _maximum_duration.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _maximum_duration.setSelection(settings.isMaxDurationAnalysisEnabled());
        
        _average_duration = new Button(duration_group, SWT.CHECK);
        _average_duration.setText(TextFactory.getText("Average_Duration"));
        _average_duration.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _average_duration.setSelection(settings.isAvgDurationAnalysisEnabled());
        
        _average_wait_time = new Button(duration_group, SWT.CHECK);
        _average_wait_time.setText(TextFactory.getText("Average_Wait_Time"));
        _average_wait_time.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _average_wait_time.setSelection(settings.isAvgWaitAnalysisEnabled());
        
        _average_plus_stddev = new Button(duration_group, SWT.CHECK);
        _average_plus_stddev.setText(TextFactory.getText("PerformanceAnalysisPage.std_dev"));
        _average_plus_stddev.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        // The listener is added before setSelection, but a programmatic setSelection raises no
        // selection event in SWT, so the starting enabled state comes from the explicit
        // updateButtonStates call further down.
        _average_plus_stddev.addSelectionListener(this);
        _average_plus_stddev.setSelection(settings.isAvgPlusStdDevAnalysisEnabled());
        
        Spacer stddev_spacer = new Spacer(duration_group, 10, 10);
        stddev_spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        Composite std_dev_group = new Composite(duration_group, SWT.NONE);
        std_dev_group.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        // Four equal-width columns, so a fifth factor wraps onto a new line.
        std_dev_group.setLayout(new GridLayout(4, true));
        
        List<Integer> selected_factors = settings.getStandardDeviationFactors();
        _stddev_factors = new ArrayList<Button>();
        for( int factor : LoadtestAnalysisSettings.AVAILABLE_STDDEV_FACTORS ) {
            Button button = new Button(std_dev_group, SWT.CHECK);
            button.setText(Integer.toString(factor));
            // The int autoboxes to Integer here, so a match depends on Integer equality with the
            // values in the stored list.
            if (selected_factors.contains(factor)) {
                button.setSelection(true);
            }
            _stddev_factors.add(button);
        }
        
        _percent_duration = new Button(duration_group, SWT.CHECK);
        _percent_duration.setText(TextFactory.getText("PerformanceAnalysisPage.detailed_durations"));
        _percent_duration.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _percent_duration.addSelectionListener(this);
        _percent_duration.setSelection(settings.isPercentageDurationAnalysisEnabled());
        
        Spacer percentage_spacer = new Spacer(duration_group, 10, 10);
        percentage_spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        Label percentage_label = new Label(duration_group, SWT.NONE);
        percentage_label.setText(TextFactory.getText("PerformanceAnalysisPage.detailed_percentage"));
        percentage_label.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1) );
        
        Spacer detail_spacer = new Spacer(duration_group, 10, 10);
        detail_spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        Composite detailed_duration_group = new Composite(duration_group, SWT.NONE);
        detailed_duration_group.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        detailed_duration_group.setLayout(new GridLayout(4, true));
        
        List<Integer> selected_percentages = settings.getDetailedDurationPercentages();
        _percentage_fields = new ArrayList<Button>();
        for( int percent_setting : LoadtestAnalysisSettings.AVAILABLE_DETAILED_PERCENTAGES ) {
           Button button = new Button(detailed_duration_group, SWT.CHECK);
            // Thousandths to a fraction: for example 975 becomes 0.975f, which the formatter turns
            // into a percent label.
            float percentage = (float) percent_setting / 1000.0f;
            button.setText(NumberUtil.formatFractionAsPercent1DecimalDigitOptional( percentage ));
            if (selected_percentages.contains(percent_setting)) {
                button.setSelection(true);
            }
           _percentage_fields.add(button);
        }
        
        // Must run after both button lists are filled, since updateButtonStates walks them; it
        // greys out the value boxes whose option starts unchecked.
        updateButtonStates();
        
        /**
         * Failure rate options
         */
        Group failure_group = new Group(this, SWT.NONE);
        failure_group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true, false));
        failure_group.setText(TextFactory.getText("Failure_Rate_Goal"));
        failure_group.setLayout(new GridLayout(2, false));
        
        prompt_label = new Label(failure_group, SWT.NONE);
        prompt_label.setText(TextFactory.getText("PerformanceAnalysisPage.failure_rate_prompt"));
        prompt_label.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        
        _summary_failure_rate = new Button(failure_group, SWT.CHECK);
        _summary_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.summary_page_failure_rate"));
        _summary_failure_rate.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _summary_failure_rate.setSelection(settings.isSummaryLevelPageFailureAnalysisEnabled());
        
        _page_failure_rate = new Button(failure_group, SWT.CHECK);
        _page_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.page_failure_rate"));
        _page_failure_rate.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _page_failure_rate.setSelection(settings.isPageLevelFailureAnalysisEnabled());
        
        _txn_failure_rate = new Button(failure_group, SWT.CHECK);
        _txn_failure_rate.setText(TextFactory.getText("PerformanceAnalysisPage.txn_failure_rate"));
        _txn_failure_rate.setLayoutData( new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1) );
        _txn_failure_rate.setSelection(settings.isTransactionLevelFailureAnalysisEnabled());
	}
    
    /**
     * Copies every check box into settings and always returns true; the factor and percentage
     * lists are replaced only when their option is checked, so with it unchecked the lists already
     * in the settings object stay as they were.
     */
    public boolean saveSettings(LoadtestAnalysisSettings settings) {
        /**
         * If there are no check boxes selected (for average plus std dev, or detailed Duration
         * report, then save the state as disabled even if the check box is selected). We do this
         * because the settings require at least one value selected. Otherwise, save the state of
         * the checkbox directly.
         */
        settings.setMaxDurationAnalysisEnabled( _maximum_duration.getSelection() );
        settings.setAvgDurationAnalysisEnabled( _average_duration.getSelection() );
        settings.setAvgWaitAnalysisEnabled( _average_wait_time.getSelection() );

        int factors_selected = 0;
        if( _average_plus_stddev.getSelection() ) {
            ArrayList<Integer> selected_factors = new ArrayList<Integer>();
            for( Button button : _stddev_factors ) {
                if( button.getSelection() ) {
                    try {
                        // The label was built with Integer.toString, so parsing it yields the
                        // factor back; a label that fails to parse is logged and left out of the
                        // list.
                        int factor = Integer.parseInt( button.getText() );
                        selected_factors.add(factor);
                    } catch( NumberFormatException e ) {
                        Debug.log.out( "PerformanceAnalysisPage.performOk() - unable to parse label: " + button.getText() );
                    }
                    factors_selected += 1;
                }
            }
            settings.setStandardDeviationFactors( selected_factors );
        }
        // With the option unchecked the counter stays 0, so the feature is saved as disabled; with
        // the option checked and factors 1 and 2 ticked the counter is 2 and the option's state is
        // saved.
        if (factors_selected > 0) {
            settings.setAvgPlusStdDevAnalysisEnabled(_average_plus_stddev.getSelection());
        } else {
            settings.setAvgPlusStdDevAnalysisEnabled(false);
        }
        
        int percents_selected = 0;
        if( _percent_duration.getSelection() ) {
            ArrayList<Integer> selected_percentages = new ArrayList<Integer>();
            // A percent parse divides by 100, so a label such as 97.5% gives 0.975, and times 1000
            // gives 975 again; the int cast truncates toward zero.
            NumberFormat formatter = NumberFormat.getPercentInstance( Locale.getDefault() );
            for( Button button : _percentage_fields ) {
                if( button.getSelection() ) {
                    try {
                        int percent = (int)( formatter.parse( button.getText() ).floatValue() * 1000 );
                        selected_percentages.add(percent);
                    } catch( ParseException e ) {
                        Debug.log.out( "PerformanceAnalysisPage.performOk() - unable to parse label: " + button.getText() );
                    }
                    percents_selected += 1;
                }
            }
            settings.setDetailedDurationPercentages(selected_percentages);
        }
        if (percents_selected > 0) {
            settings.setPercentageDurationAnalysisEnabled(_percent_duration.getSelection());
        } else {
            settings.setPercentageDurationAnalysisEnabled(false);
        }
        
        settings.setSummaryLevelPageFailureAnalysisEnabled( _summary_failure_rate.getSelection() );
        settings.setPageLevelFailureAnalysisEnabled( _page_failure_rate.getSelection() );
        settings.setTransactionLevelFailureAnalysisEnabled( _txn_failure_rate.getSelection() );
        
        // Persisting is optional, and an IOException is logged rather than thrown, so the caller
        // still gets true.
        if( _editing_preferences ) {
            try {
                settings.save();
            } catch( IOException e ) {
                Debug.log.out( "PerformanceAnalysisPage.performOk() - unable to save settings", e );
            }
        }
        return true;
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {}

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Only the two options add this listener, and the source check keeps events from any other
        // button from touching the value rows.
        if( e.getSource() == _percent_duration || e.getSource() == _average_plus_stddev ) {
            updateButtonStates();
        }
    }
    
    /**
     * Each value row follows its option, enabled while it is checked and disabled otherwise;
     * setEnabled does not change the selection, so ticks in a disabled row are kept.
     */
    private void updateButtonStates() {
        boolean enabled = _percent_duration.getSelection();
        for( Button button : _percentage_fields ) {
            button.setEnabled( enabled );
        }
        
        enabled = _average_plus_stddev.getSelection();
        for( Button button : _stddev_factors ) {
            button.setEnabled(enabled);
        }
    }
}
