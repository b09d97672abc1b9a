package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Age;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Manages a widget to display the age of the currently selected test case. A timer is used to periodically refresh
 * the displayed age.
 */
class AgeMonitor extends TestcaseSelectionContext.TestcaseChangeListener {
    /**
     * Creates the monitor instance and adds its controls to the given parent composite. A dispose listener is attached
     * to the label so that the monitor can be destroyed when the SWT widget is no longer being used.
     * <p>
     * While the monitor is automatically updated no direct access to the timing logic is provided.
     *
     * @param parent the container of the monitor's widgets
     */
    AgeMonitor( Composite parent, TestcaseSelectionContext context ) {
        _label = new Label( parent, SWT.WRAP );
        _label.setForeground( JFaceResources.getColorRegistry().get( JFacePreferences.DECORATIONS_COLOR ) );
        // Disposing the label detaches the monitor from the selection context, so the context
        // stops notifying a widget that no longer exists.
        _label.addDisposeListener( new DisposeListener() {
            @Override
            public void widgetDisposed( DisposeEvent e ) {
                destroy();
            }
        });

        _tc_selection = context;
        // The label is filled at construction only when a test case is already displayed, because
        // updateLabel reads the displayed test case.
        if( _tc_selection.getDisplayedTestcase() != null ) {
            updateLabel( true );
        }
        _tc_selection.addListener( this );
    }


    void destroy() {
        // A null check makes the method idempotent
        if( _tc_selection == null ) {
            return;
        }

        _tc_selection.removeListener( this );
        // After destroy, updateLabel returns at once because _label is null. This also covers a
        // timer that was already pending, which then ends the refresh chain.
        _tc_selection = null;
        _label = null;
    }

    /**
     * Resolves the age of the current recording or replay and updates the label and timer accordingly.
     * <p>
     * The method can be called frequently but updating the label content is no-op unless the age changes enough to be
     * represented in the text or a flush is requested. A new timer is only set when an age is known and no timer is
     * already pending, so that only one timer is running at a time.
     *
     * @param flushcache true to force the label content to be updated, false to only update it when the age
     *     component has changed.
     */
    public void updateLabel( final boolean flushcache ) {
        if( _label == null ) {
            return;
        }

        // Get the current age component value
        Age.AgeComponent comp = null;
        try {
            HTTPTestCase testcase = _tc_selection.getDisplayedTestcase();
            // An age is shown only for a test case that is not active and has a nonzero duration.
            // Otherwise comp stays null and the label is blanked.
            if( !testcase.isActive() && testcase.getDuration() != 0 ) {
                Date start_time;
                if( _tc_selection.isReplay() ) {
                    start_time = _tc_selection.getDisplayedReplay().getStartTime();
                } else {
                    // The stored start time might not be a valid creation date (e.g. from an older file).
                    long timestamp = _tc_selection.getDisplayedTestcase().getStartTime();
                    if( DateUtil.isValidCreationDateForLoadTesterObject( timestamp ) ) {
                        start_time = new Date( timestamp );
                    } else {
                        start_time = null;
                    }
                }
                if( start_time != null ) {
                    Age age = Age.measureTimeSince( start_time );
                    // Only the first component of the age is kept. The label text therefore
                    // changes only when that component changes.
                    comp = age.getValues().get(0);
                }
            }
        } catch( RuntimeException re ) {
            // Any runtime failure leaves comp null, so the label is cleared instead of the
            // exception reaching the caller or the timer.
            Debug.log.out( "AgeMonitor - error resolving age of current testcase: ", re );
        }

        // Set the label content to show the age.
        if( flushcache || !Utils.equal( comp, _last_age_component ) ) {
            _last_age_component = comp;
            _label.setText( StringUtils.escapeStringForSwtWidget( getLabelMessage() ) );
        }

        // Set a new timer (if one is not already set)
        if( comp != null && !_update_scheduled ) {
            _update_scheduled = true;
            _label.getDisplay().timerExec( LABEL_AUTO_UPDATE_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before updateLabel runs so that this call can schedule
                    // the next timer. Reversing the order would stop the periodic refresh.
                    _update_scheduled = false;
                    updateLabel( false );
                }
            });
        }
    }


    /**
     * Creates the text message representing the age of the current recording or replay.
     */
    private String getLabelMessage() {
        if( _last_age_component == null ) {
            return "";
        }
        String[] agestring;
        // Any unit ordered before HOURS shows the fixed recent text. Larger units show the
        // component's own string.
        if( _last_age_component.getUnit().compareTo( Age.Unit.HOURS ) < 0 ) {
            agestring = AGE_MESSAGE_UNDER_1_HOUR;
        } else {
            agestring = new String[]{ _last_age_component.toString() };
        }

        MessageFormat format;
        if( _tc_selection.isReplay() ) {
            format = AGE_MESSAGE_FORMAT_REPLAY;
        } else {
            format = AGE_MESSAGE_FORMAT_RECORDING;
        }
        return format.format( agestring );
    }

    /**
     * Estimates the maximum length of the two messages that this class might use. The estimate formats both message
     * formats with the "recent" age text.
     *
     * @return the length of the longer of the two formatted messages
     */
    public int estimateLengthOfLongestMessage() {
        // Only the recent text is measured, so hour-or-longer age strings are not part of this
        // estimate.
        String s1 = AGE_MESSAGE_FORMAT_RECORDING.format( AGE_MESSAGE_UNDER_1_HOUR );
        String s2 = AGE_MESSAGE_FORMAT_REPLAY.format( AGE_MESSAGE_UNDER_1_HOUR );
        return Math.max( s1.length(), s2.length() );
    }


    /**
     * If a new testcase is being selected, updates the label.
     */
    @Override
    public void testcaseSelectionChanged( TestcaseSelectionContext context ) {
        updateLabel( true );
    }

    /**
     * Returns the control that displays the content, or null once the monitor has been destroyed.
     */
    public Control getControl() {
        return _label;
    }


    /**
     * The text component of the widget.
     */
    private Label _label;

    /**
     * The shared context shared between test case editors.
     */
    private TestcaseSelectionContext _tc_selection;

    /**
     * The last age captured by the widget. Will be null if unknown or undefined.
     */
    private Age.AgeComponent _last_age_component;

    /**
     * Set to true when an update timer has been scheduled, and set to false when that timer is run.
     */
    boolean _update_scheduled;

    /**
     * The delay amount between age updates. This is used because the age unit changes with time.
     */
    private static final int LABEL_AUTO_UPDATE_DELAY_MS = 120*1000;

    /**
     * Each format is given a one-element argument array: either this recent text or the age
     * component's string.
     */
    private static final String[] AGE_MESSAGE_UNDER_1_HOUR = { TextFactory.getText( "AgeMonitor.recent" ) };
    private static final MessageFormat AGE_MESSAGE_FORMAT_RECORDING = new MessageFormat( TextFactory.getText( "AgeMonitor.message_recording" ) );
    private static final MessageFormat AGE_MESSAGE_FORMAT_REPLAY = new MessageFormat( TextFactory.getText( "AgeMonitor.message_replay" ) );
}
