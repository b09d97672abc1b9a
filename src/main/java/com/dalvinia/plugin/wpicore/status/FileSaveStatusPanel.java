/*
 * Builds an SWT panel with a title, a wrapping label naming the file being written, and an
 * indeterminate progress bar, since no amount of progress is known. The label is filled at
 * construction from the activator's current operation, when one is running. It is filled again
 * each time the activator reports a new save through showOperation.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Status panel shown while a repository is saved: which repository goes to which file.
 */
public class FileSaveStatusPanel extends Composite
{
    public FileSaveStatusPanel(Composite parent, Font title_font, FileSaveStatusActivator activator)
    {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        Label title = new Label(this, SWT.CENTER);
        title.setText(TextFactory.getText("FileSaveStatus.title"));
        title.setFont(title_font);
        title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _file_label = new Label(this, SWT.WRAP);
        _file_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ProgressBar bar = new ProgressBar(this, SWT.INDETERMINATE | SWT.HORIZONTAL);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Without this, a panel built while a save is already under way would stay blank until the
        // next save starts.
        RepositorySaveOperation operation = activator.getCurrentOperation();
        if (operation != null)
            showOperation(operation);
    }

    /** Shows the save; may be called from any thread. */
    public void showOperation(RepositorySaveOperation operation)
    {
        // A save in place has no destination of its own: it goes to the repository's file.
        Object file = operation.getDestination() != null ? operation.getDestination() : operation.getRepository().getFilePath();
        // The file goes in as an argument of the resource text, so the message wording stays in
        // the resources.
        String text = TextFactory.getText("FileSaveStatus.label", new Object[] { file });
        AsyncUpdater.getInstance().updateLabel(_file_label, text);
    }

    private final Label _file_label;
}
