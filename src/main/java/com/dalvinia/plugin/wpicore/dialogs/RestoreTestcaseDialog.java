/*
 * Question dialog with Restore (index 0, also the default) and Cancel. Pressing Restore adds the
 * testcase back to the repository before the dialog closes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Offers to put a test case that was removed from its repository back, so it can be shown. OK
 * (button 0) restores it; Cancel leaves the repository as it is.
 */
public class RestoreTestcaseDialog extends MessageDialog
{
    private final HTTPTestCase _testcase;
    private final Repository _repository;

    public RestoreTestcaseDialog(Shell parent, HTTPTestCase testcase, Repository repo)
    {
        super(parent, TextFactory.getText("RestoreTestcaseDialog.title"), null,
            TextFactory.getText("RestoreTestcaseDialog.message", testcase.getName()), MessageDialog.QUESTION,
            new String[] { TextFactory.getText("RestoreTestcaseDialog.restore"), IDialogConstants.CANCEL_LABEL }, 0);
        _testcase = testcase;
        _repository = repo;
    }

    @Override
    protected void buttonPressed(int id)
    {
        // Runs before super.buttonPressed closes the dialog. Only index 0 changes the repository,
        // so Cancel leaves it untouched.
        if (id == 0)
            _repository.addTestcase(_testcase);
        super.buttonPressed(id);
    }
}
