/*
 * Wraps an IPAliasingControl in a title-area dialog for one EngineConfiguration. The control
 * reaches the engine through a supplier that asks the configuration's monitor on each use. The
 * dialog adds a Defaults button that resets the control without closing, disables OK when the list
 * can't be filled, and closes on OK only when the control's apply succeeds.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick the network interfaces (IP addresses) one engine uses for playback. The
 * engine's current settings are read when the dialog opens; OK sends the new ones and closes only
 * if that worked.
 */
public class IPAliasingConfigurationDialog extends TitleAreaDialog
{
    /**
     * An id above CLIENT_ID can't collide with the standard OK and Cancel ids.
     */
    private static final int DEFAULTS_ID = IDialogConstants.CLIENT_ID + 1;

    private final EngineConfiguration _engine;
    private final IPAliasingControl _control;

    public IPAliasingConfigurationDialog(Shell parent, EngineConfiguration engine)
    {
        super(parent);
        _engine = engine;
        // The engine is fetched each time the control asks, not once here, so it is always the
        // monitor's current engine.
        _control = new IPAliasingControl(() -> engine.getMonitor().getEngine());
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(TextFactory.getText("IPAliasingConfigurationDialog.window_title"));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite)super.createDialogArea(parent);
        // The title names the engine, so the user can see which engine's addresses are being
        // edited.
        setTitle(TextFactory.getText("IPAliasingConfigurationDialog.title", _engine.getEngineName()));
        setMessage(TextFactory.getText("IPAliasingConfigurationDialog.message"));
        _control.createControl(area).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Creating the button before calling super puts Defaults ahead of OK and Cancel on the
        // bar.
        createButton(parent, DEFAULTS_ID, TextFactory.getText("IPAliasingConfigurationDialog.defaults"), false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    public void create()
    {
        // super.create must run first, because the OK button exists only after the button bar has
        // been built.
        super.create();
        if (!_control.populateList())
            getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected void buttonPressed(int id)
    {
        // Defaults is handled here so the dialog stays open; every other id takes the standard
        // path.
        if (id == DEFAULTS_ID)
            _control.restoreDefaults();
        else
            super.buttonPressed(id);
    }

    @Override
    protected void okPressed()
    {
        // When apply fails the dialog stays open with the user's choices intact.
        if (_control.apply())
            super.okPressed();
    }
}
