/*
 * Turns SWT's per-edit verify events into a check on the whole resulting string. It rebuilds the
 * text a Text, Combo or CCombo would hold after the proposed edit. A subclass then accepts or
 * rejects that full string, and the verdict is written back into the event's doit flag.
 */
package com.dalvinia.swt.text;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Verifies a text edit by the whole text it would produce.  Clients override
 * {@link #approveChangeTo(CharSequence)}.
 */
public abstract class StringVerifier implements VerifyListener
{
    /**
     * @param cs the text of the control after the edit.
     * @return true to allow the edit.
     */
    protected abstract boolean approveChangeTo(CharSequence cs);

    public void verifyText(final VerifyEvent evt)
    {
        // An edit already vetoed by an earlier listener stays vetoed and isn't checked again.
        if (!evt.doit)
            return;
        String current = currentText(evt);
        // Widgets other than the three supported kinds are left unverified, so their edits go
        // through.
        if (current == null)
            return;
        // Clamps the replaced range to the current text and forces end to be at least start, so
        // the appends below can't go out of bounds; e.g. text "abc" with start 1, end 2 and
        // inserted "X" becomes "aXc".
        int start = Math.min(evt.start, current.length());
        int end = Math.min(Math.max(evt.end, start), current.length());
        StringBuilder after = new StringBuilder(current.length() + evt.text.length());
        after.append(current, 0, start).append(evt.text).append(current, end, current.length());
        evt.doit = approveChangeTo(after);
    }

    private static String currentText(VerifyEvent evt)
    {
        if (evt.widget instanceof Text)
            return ((Text) evt.widget).getText();
        if (evt.widget instanceof Combo)
            return ((Combo) evt.widget).getText();
        if (evt.widget instanceof CCombo)
            return ((CCombo) evt.widget).getText();
        return null;
    }
}
