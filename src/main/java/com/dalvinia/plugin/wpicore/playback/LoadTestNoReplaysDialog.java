/*
 * Warning dialog that lists, one per line, the testcases without a successful replay and offers to
 * test anyway or to cancel.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;

import java.util.Collection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that testcases of a load test have no successful replay and asks whether to test anyway.
 */
public class LoadTestNoReplaysDialog extends MessageDialog
{
    public LoadTestNoReplaysDialog(Shell shell, Collection<String> testcases)
    {
        // The names are joined with line breaks into the message; default index 1 is Cancel, so
        // Enter does not start the test.
        super(shell, TextFactory.getText("LoadTestNoReplaysDialog.title"), null,
            TextFactory.getText("LoadTestNoReplaysDialog.message", new Object[] { String.join("\n", testcases) }),
            WARNING, 1, TextFactory.getText("LoadTestNoReplaysDialog.test_anyway"), IDialogConstants.CANCEL_LABEL);
    }

    /** True when the user chose to load test without the replays. */
    public boolean isOkToTest()
    {
        // Only button 0, "test anyway", counts; closing the window gives another code and
        // therefore false.
        return getReturnCode() == 0;
    }
}
