/*
 * Builds a static single-column SWT panel with a centred title and a wrapping message, both read
 * from the text resources.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Status panel shown while a diagnostic test runs.
 */
public class DiagnosticStatusPanel extends Composite
{
    public DiagnosticStatusPanel(Composite parent, Font title_font)
    {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        Label title = new Label(this, SWT.CENTER);
        title.setText(TextFactory.getText("DiagnosticStatus.title"));
        // The caller's font is only applied here; this panel does not dispose it.
        title.setFont(title_font);
        title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Both labels fill the width but not the height, so the message wraps at the panel's
        // width.
        Label message = new Label(this, SWT.WRAP);
        message.setText(TextFactory.getText("DiagnosticStatus.message"));
        message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
}
