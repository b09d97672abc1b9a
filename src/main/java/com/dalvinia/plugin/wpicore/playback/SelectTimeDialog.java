/*
 * Dialog with a date picker and a time picker, preset by proposeTime to the next slot on the
 * resolution grid read from the dialog settings. On OK the two pickers are combined into epoch
 * milliseconds and stored, then passed to accept. Subclasses override accept to refuse a choice,
 * in which case the dialog stays open.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a date and a time of day; the minutes offered start at the next multiple of the
 * schedule resolution (a preference, in minutes).
 */
public class SelectTimeDialog extends Dialog
{
    public SelectTimeDialog(Shell shell, String message)
    {
        super(shell);
        _message = message;
    }

    /** The minutes the proposed time is rounded up to; 5 unless set in the preferences. */
    public static int getScheduleResolution()
    {
        IDialogSettings settings = WpiCore.getDefault().getSettings("dialogs.SelectTimeDialog");
        try
        {
            // Values below 1 become 1, which also keeps the modulo in proposeTime from dividing by
            // zero.
            return Math.max(1, settings.getInt("resolution"));
        }
        catch (NumberFormatException e)
        {
            // A missing or non-numeric setting throws NumberFormatException and ends up here.
            return 5;
        }
    }

    /** The first time after now whose minutes are a multiple of the resolution. */
    static Calendar proposeTime(Calendar now, int resolution)
    {
        // Cloned so the caller's calendar is left untouched.
        Calendar time = (Calendar) now.clone();
        // Seconds and milliseconds are dropped first, so the proposal lands exactly on a minute.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Always moves forward by 1 to resolution minutes. At 10:07 with 5 it adds 3, giving
        // 10:10; at exactly 10:10 it adds 5, giving 10:15, so the proposal is strictly after now.
        // Calendar carries into hours and days, so 23:58 becomes 00:00 the next day.
        time.add(Calendar.MINUTE, resolution - time.get(Calendar.MINUTE) % resolution);
        return time;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(TextFactory.getText("SelectTimeDialog.title"));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        Label label = new Label(area, SWT.WRAP);
        label.setText(_message);
        label.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        _date = new DateTime(area, SWT.DATE | SWT.DROP_DOWN);
        _time = new DateTime(area, SWT.TIME | SWT.SHORT);
        Calendar proposed = proposeTime(Calendar.getInstance(), getScheduleResolution());
        // The month is zero-based in both Calendar and DateTime, so it passes through unchanged.
        _date.setDate(proposed.get(Calendar.YEAR), proposed.get(Calendar.MONTH), proposed.get(Calendar.DAY_OF_MONTH));
        // Seconds are set to 0; the short time picker shows only hours and minutes.
        _time.setTime(proposed.get(Calendar.HOUR_OF_DAY), proposed.get(Calendar.MINUTE), 0);
        return area;
    }

    @Override
    protected void okPressed()
    {
        Calendar time = Calendar.getInstance();
        // Cleared first so that no milliseconds from the current time remain in the result.
        time.clear();
        // Read in the default time zone of Calendar.getInstance, the same one proposeTime was
        // given.
        time.set(_date.getYear(), _date.getMonth(), _date.getDay(), _time.getHours(), _time.getMinutes(), 0);
        _selected = time.getTimeInMillis();
        // The time is stored before accept, so _selected holds the last attempt even when it is
        // refused.
        if (accept(_selected))
            super.okPressed();
    }

    /** Whether the chosen time (milliseconds since the epoch) closes the dialog. */
    protected boolean accept(long time)
    {
        // The base class accepts any time, past ones included.
        return true;
    }

    /** The chosen time in milliseconds since the epoch; valid once OK was pressed. */
    public long getSelectedTime()
    {
        return _selected;
    }

    private final String _message;
    private DateTime _date;
    private DateTime _time;
    /**
     * 0 until OK has been pressed.
     */
    private long _selected;
}
