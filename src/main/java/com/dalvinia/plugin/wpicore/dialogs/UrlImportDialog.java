/*
 * Asks for an import location as typed text or through a Browse button, which puts the chosen file
 * path in the field. On OK the trimmed text goes through toUrl, and getUrl returns the result,
 * null until OK.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for something to import by URL, or by file with a Browse button. After OK, getUrl answers
 * the location (a plain path counts as a file); after Cancel, or for text that is neither, null.
 */
public class UrlImportDialog extends Dialog
{
    /**
     * "*.*" lists all files. A setter call only affects Browse clicks made after it, and the array
     * is kept as given.
     */
    private String[] _extensions = new String[] { "*.*" };
    private Text _location;
    private URL _url;

    public UrlImportDialog(Shell parent)
    {
        super(parent);
    }

    public void setFileBrowseFilterExtensions(String... extensions)
    {
        _extensions = extensions;
    }

    public URL getUrl()
    {
        return _url;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(TextFactory.getText("UrlImportDialog.title"));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite)super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        Label label = new Label(area, SWT.WRAP);
        label.setText(TextFactory.getText("UrlImportDialog.message"));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        _location = new Text(area, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = convertWidthInCharsToPixels(60);
        _location.setLayoutData(gd);
        Button browse = new Button(area, SWT.PUSH);
        browse.setText(TextFactory.getText("UrlImportDialog.browse"));
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setFilterExtensions(_extensions);
            String file = dialog.open();
            // A cancelled FileDialog returns null and leaves the field as it was.
            if (file != null)
                _location.setText(file);
        });
        return area;
    }

    @Override
    protected void okPressed()
    {
        // Reads the field before super.okPressed disposes it.
        _url = toUrl(_location.getText().trim());
        super.okPressed();
    }

    static URL toUrl(String location)
    {
        // Empty text gives null, which getUrl reports the same way as Cancel.
        if (location.length() == 0)
            return null;
        try
        {
            return new URL(location);
        }
        catch (MalformedURLException e)
        {
            try
            {
                // File.toURI makes the path absolute against the working directory, so "f.har"
                // becomes a file URL in that directory.
                return new File(location).toURI().toURL();
            }
            catch (MalformedURLException e2)
            {
                // Null when the text is neither a URL nor a usable path.
                return null;
            }
        }
    }
}
