/*
 * Provides the account-dialog choice that postpones the signup reminder by a number of days chosen
 * in a spinner. Choosing it and pressing OK stores the new reminder date, and the dialog closes
 * with OK.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

class RemindLaterAction extends AccountActionDialog.Action {

    RemindLaterAction() {
        super(TextFactory.getText("AccountActionDialog.remindlater.title"));
    }

    @Override
    protected Control createControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        parent.setLayout(layout);

        Label prefix = new Label(parent, SWT.NONE);
        prefix.setText(TextFactory.getText("AccountActionDialog.remindlater.prefix"));

        _remind_in = new Spinner(parent, SWT.BORDER);
        // Starts at 1 and allows 0 to 100 whole days, with arrows moving by 1 and page keys by 7.
        _remind_in.setValues(1, 0, 100, 0, 1, 7);

        Label suffix = new Label(parent, SWT.NONE);
        suffix.setText(TextFactory.getText("AccountActionDialog.remindlater.suffix"));

        return parent;
    }

    @Override
    protected boolean okPressed(AccountActionDialog dialog) {
        Calendar cal = Calendar.getInstance();
        // Adds the chosen days to the current time; for example, 7 sets the reminder one week from
        // now, and 0 sets it to now.
        cal.add(Calendar.DAY_OF_YEAR, _remind_in.getSelection());
        SystemProperties.getInstance().setPortalAccountReminderDate(cal.getTime());
        return true;
    }

    @Override
    protected boolean isValid() {
        // Any spinner value is acceptable, so OK stays enabled while this action is selected.
        return true;
    }

    private Spinner _remind_in;
}
