/*
 * Lets the user add a load engine by choosing one of three radio options: the local engine, a
 * remote engine at a host and port, or engines created in a cloud account. OK stores the chosen
 * type in SystemProperties so that the next opening preselects it. It then either opens
 * CreateCloudEnginesDialog, or disables this dialog and hands the connection to an EngineConnector
 * on a background thread. The connector posts each result back to the UI thread through
 * Display.asyncExec, using MessageUpdater for messages. The _added field is shared by both
 * threads. A configuration that connected but failed validation stays in it, so a second OK
 * accepts it, while Cancel or an edit of the address or port removes it.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.swt.events.RadioButtonGroup;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.DetailedError;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for specifying a load engine.
 */
class AddEngineDialog
extends 
	TitleAreaDialog 
implements
	SelectionListener
{
    /**
     * A label paired with a text field.
     */
    static class TextBlock
    {
        /**
         * Constructor.
         * @param parent Parent widget.
         * @param key Text key for the label.
         * @param content_width Whether the text field grabs excess horizontal space.
         */
        public TextBlock(Composite parent, String key, boolean content_width)
        {
            // Each block fills two cells of the parent grid, so in the dialog's four-column layout
            // the address and port blocks share one row as label, field, label, field.
            _label = new Label(parent, SWT.RIGHT);
            _label.setText(TextFactory.getText(key));
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalIndent = 5;
            _label.setLayoutData(gd);
            _content = new Text(parent, SWT.BORDER | SWT.SINGLE);
            // Only the field's horizontal grab follows content_width; the address block passes
            // true so it takes the spare width, while the port block passes false.
            gd = new GridData(SWT.FILL, SWT.BEGINNING, content_width, false);
            _content.setLayoutData(gd);
        }
        
        /** Applies visibility to all fields. */
        public void setVisible(boolean b)
        {
            _label.setVisible(b);
            _content.setVisible(b);
        }
        
        /** Applies enablement to all fields. */
        public void setEnabled(boolean b)
        {
            _label.setEnabled(b);
            _content.setEnabled(b);
        }
        
        private final Label _label;
        /**
         * Package-visible so the dialog can attach listeners, a text limit and verifiers to the
         * field directly.
         */
        final Text _content;
    }
    
    public AddEngineDialog(Shell parentShell)
    {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
    }
    
    /** Closes the dialog as if OK had been pressed. */
    void closeDialog()
    {
        // Calls the inherited OK handling directly and skips the override below, so a finished
        // connection or cloud dialog closes without starting another attempt.
        super.okPressed();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(Shell s)
    {
        super.configureShell(s);
        s.setText(TextFactory.getText("AddEngine.title_bar"));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createContents(Composite parent)
    {
        Control c = super.createContents(parent);
        setTitle(TextFactory.getText("AddEngine.title"));
        resetDefaultMessage();
        return c;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void cancelPressed()
    {
        // Drops a configuration kept from a connection that failed validation, so Cancel does not
        // leave it behind in the manager.
        clearLastConfiguration();
        super.cancelPressed();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed()
    {
        // Stores 0 for local, 1 for remote and 2 for cloud, and createDialogArea reads the value
        // back to preselect an option. It is recorded before any check, so an OK that is rejected
        // below still updates it.
        if ( _local_button.getSelection() )
        {
            SystemProperties.getInstance().setLastEngineTypeAdded(0);
        }
        else if ( _remote_button.getSelection() )
        {
            SystemProperties.getInstance().setLastEngineTypeAdded(1);
        }
        else
        {
            SystemProperties.getInstance().setLastEngineTypeAdded(2);
        }
        // A configuration is held here only after a connection that failed validation, whose
        // warning text is built with the OK button label. A second OK therefore closes the dialog
        // and keeps that configuration.
        if ( _added != null )
        {
            closeDialog();
            return;
        }

        // Reset on every attempt so that a remote choice from an earlier try is not carried into a
        // local connection.
        _is_remote = false;

        if ( _remote_button.getSelection() )
        {
            if ( getHost().length() == 0 )
            {
                setErrorMessage(TextFactory.getText("AddEngine.no_host"));
                // One-shot listener: the next edit of the address runs validate(), which checks
                // only the port and so replaces the no-host error with the port result. The
                // listener then removes itself.
                _address._content.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e)
                    {
                        validate();
                        ((Text)e.widget).removeModifyListener(this);
                    }
                });
                return;
            }
            _is_remote = true;
        }
        else if ( _cloud_button.getSelection() )
        {
            // Combo items were added in _account_list order, so the selected index picks the
            // matching account. The cloud option can only be selected when the list is non-empty,
            // and item 0 is preselected then.
            CreateCloudEnginesDialog dialog = new CreateCloudEnginesDialog(getShell(), (AmazonConfiguration) _account_list.get(_account_chooser.getSelectionIndex()));
            int result = dialog.open();
            if ( result == IDialogConstants.OK_ID )
            {
                // Only an OK from the cloud dialog closes this one; otherwise this dialog stays
                // open for another choice.
                closeDialog();   
            }
            return;
        }
        
        setErrorMessage(null);
        // Disables OK, Cancel and the inputs until the connector posts setModifiable(true), so no
        // second attempt or Cancel can start while the thread works.
        setModifiable(false);
        setMessage(TextFactory.getText("AddEngine.connecting"), IMessageProvider.INFORMATION);

        // The connector's field initialisers read the host, port, mode and display during
        // construction here on the UI thread, because SWT widgets must be read on their own
        // thread.
        new Thread(new EngineConnector()).start();        
    }
    
    /** Resets the message on the dialog to the default. */
    void resetDefaultMessage()
    {
        setMessage(TextFactory.getText("AddEngine.message"));
    }
    
    /** Controls whether or not this dialog is modifiable. */
    void setModifiable(boolean b)
    {
        getButton(OK).setEnabled(b);
        getButton(CANCEL).setEnabled(b);
        getDialogArea().setEnabled(b);        
    }
    
    /** Validates the contents of the port number. */
    void validate()
    {
        // Example: an empty field gives -1 from getPort, and 70000 fits the five-character limit
        // but exceeds 65535, so both set the port error. 1099 passes and clears any error.
        String err = null;
        int port = getPort();
        if ( !(0 < port && port <= 65535) )
        {
            err = TextFactory.getText("AddEngine.port_invalid");
        }
        if ( err != null )
        {
            // Puts the default prompt back under the error, replacing any connecting or warning
            // text left in the message area.
            resetDefaultMessage();
        }
        setErrorMessage(err);
    }
    
    /**
     * Returns the host name.
     * @return The host name of the node that will host the load engine.
     */
    String getHost()
    {
        return _address._content.getText();
    }
    
    /**
     * Returns the port number.
     * @return The port number entered for the remote load engine, or -1 if
     * it is not a number.
     */
    int getPort()
    {
        try
        {
            // An empty or otherwise unparsable field lands in the catch and yields -1, which
            // validate() rejects.
            return Integer.parseInt(_port._content.getText());
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Wraps the contents in a composite with a four-column grid, and full-width rows span all
        // four columns.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        parent.setLayout(new GridLayout(4, false));
        
        // All three option buttons join one RadioButtonGroup, even though the remote and cloud
        // buttons have help containers as their parents.
        RadioButtonGroup group = new RadioButtonGroup();
        _local_button = new Button(parent, SWT.RADIO);
        group.addButton(_local_button);
        _local_button.setText(TextFactory.getText("AddEngine.add_local"));
        _local_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
        _local_button.addSelectionListener(this);
        // When the local engine configuration is already enabled, the local option is disabled,
        // and the preselection below also skips it.
        if ( LocalEngineConfiguration.INSTANCE.isEnabled() )
        {
            _local_button.setEnabled(false);
        }

        ContextHelpContainer remote_container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.remote_load_engine");
        _remote_button = new Button(remote_container, SWT.RADIO);
        group.addButton(_remote_button);
        _remote_button.setText(TextFactory.getText("AddEngine.add_remote"));
        remote_container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 4, 1));
        _remote_button.addSelectionListener(this);

        _address = new TextBlock(parent, "Address", true);
        _address._content.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        
        _port = new TextBlock(parent, "Port", false);
        _port._content.setTextLimit(5);
        _port._content.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        // Re-validates the port on every edit.
        _port._content.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                validate();
            }
        });
        // Set after the listener is attached, so validate() runs once on this default value.
        _port._content.setText("1099");
        
        ContextHelpContainer cloud_container = new ContextHelpContainer(parent, "com.dalvinia.analyzer.help.add_engine_dialog_create_option");
        cloud_container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 4, 1));
        _cloud_button = new Button(cloud_container, SWT.RADIO);
        group.addButton(_cloud_button);
        _cloud_button.setText(TextFactory.getText("AddEngineDialog.cloud_prompt"));
        _cloud_button.addSelectionListener(this);

        _account_label = new Label(parent, SWT.RIGHT);
        _account_label.setText(TextFactory.getText("Account"));
        _account_label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));

        _account_chooser = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        // Kept so that okPressed can map the combo index back to an account.
        _account_list = CloudAccountConfiguration.readConfigurations();
        for (CloudAccountConfiguration account : _account_list)
        {
            _account_chooser.add(account.getDisplayName());
        }

        if (_account_chooser.getItemCount() > 0)
        {
            _account_chooser.select(0);
        }
        else
        {
            // With no cloud accounts, the cloud option and the chooser stay disabled, and cloud
            // cannot be preselected below.
            _account_chooser.setEnabled(false);
            _cloud_button.setEnabled(false);
        }

        // select the engine type added last time, falling back to remote
        if (!LocalEngineConfiguration.INSTANCE.isEnabled() && SystemProperties.getInstance().getLastEngineTypeAdded() == 0)
        {
            _local_button.setSelection(true);
        }
        else if (_account_chooser.getItemCount() > 0 && SystemProperties.getInstance().getLastEngineTypeAdded() == 2)
        {
            // Cloud is preselected only when an account exists. A stored 1, or a stored type whose
            // option is unavailable, falls through to remote.
            _cloud_button.setSelection(true);
            _account_chooser.setFocus();
        }
        else
        {
            _remote_button.setSelection(true);
            _address._content.setFocus();
        }
        
        // Applies the enablement for the preselected option; later changes come through
        // widgetSelected.
        updateFieldStates();
        
        return parent;
    }
    
    /** Clears the last added configuration so that the user may reenter the dialog. */
    void clearLastConfiguration()
    {
        // Returns early when nothing is held, so a call from Cancel or from a second modify
        // listener does nothing.
        if ( _added == null )
        {
            return;
        }
        EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
        _added = null;
        // Removing the listeners stops later edits from calling back once the configuration is
        // gone.
        if ( _config_clearer != null )
        {
            _address._content.removeModifyListener(_config_clearer);
            _port._content.removeModifyListener(_config_clearer);
            _config_clearer = null;
        }
        resetDefaultMessage();
    }
    
    /** Attaches a listener to the address and port fields that clears #_added on change. */
    void attachConfigurationClearer()
    {
        // Attached after a validation warning. Any edit of the address or port means the held
        // configuration no longer matches the fields, so it is dropped and the next OK connects
        // again.
        _config_clearer = new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                clearLastConfiguration();
            }
        };
        _address._content.addModifyListener(_config_clearer);
        _port._content.addModifyListener(_config_clearer);        
    }
    
    
    /**
     * Attempts to add the engine represented by this dialog in a separate 
     * thread so it doesn't stall the UI while connecting.
     */
    class EngineConnector
    implements
        Runnable
    {
        /** {@inheritDoc} */
        public void run()
        {    
            Runnable notifier;
            try
            {
                EngineConfiguration ec;
                // A remote configuration comes from the manager for the captured host and port.
                // For local, the shared instance is added to the manager explicitly here.
                if ( _remote )
                {
                    ec = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort(_host, _port));
                }
                else
                {
                    ec = LocalEngineConfiguration.INSTANCE;
                    EngineConfigurationManager.INSTANCE.addConfiguration(ec);
                }
                // Set before enable() so that a later failure can remove it, and a validation
                // failure leaves it for okPressed to accept.
                _added = ec;
                _display.asyncExec(new MessageUpdater(TextFactory.getText("AddEngine.verifying"), 
                                                      IMessageProvider.INFORMATION));
                // A validation failure arrives as EngineValidationException; any other failure
                // falls to the generic branch.
                ec.enable();
                notifier = new Runnable()
                           {
                               public void run()
                               {
                                   closeDialog();
                               }
                           };
            }
            catch (EngineValidationException eve)
            {
                // The configuration stays in _added, so the next OK closes the dialog and keeps
                // it. The clearer is attached only after the warning is shown, and both happen on
                // the UI thread.
                notifier = new MessageUpdater
                (
                    TextFactory.getText("AddEngine.validation_failure", 
                                        new Object[] {eve.getMessage(), IDialogConstants.OK_LABEL}),
                     IMessageProvider.WARNING
                )
                           {
                                public void run()
                                {
                                    super.run();
                                    attachConfigurationClearer();
                                }
                           };
            }
            catch (Throwable t)
            {
                Debug.log.out("EngineConnector.run()", t);
                // The host is passed even for a local engine, where it is whatever the address
                // field held.
                DetailedError err = EnginesView.connectionError(t, _host);
                String description = err.getLongDescription();
                if ( err.getDetailedDescription() != null )
                {
                    description += '\n' + err.getDetailedDescription();
                }
                notifier = new MessageUpdater(description, IMessageProvider.ERROR);
                // Unlike the validation case, the configuration is removed here so that the next
                // OK starts a fresh attempt.
                if (_added != null)
                {
                    EngineConfigurationManager.INSTANCE.removeConfiguration(_added);
                    _added = null;
                }
            }
        
            // asyncExec runs tasks in the order they were posted, so the controls are re-enabled
            // before the message appears or the dialog closes.
            _display.asyncExec(new Runnable(){
                public void run()
                {
                    setModifiable(true); 
                }
            });        
            _display.asyncExec(notifier);
        }
        
        /**
         * These initialisers run when okPressed constructs the connector on the UI thread,
         * capturing the values before the background thread starts.
         */
        private final String _host = getHost();
        private final int _port = getPort();
        private final boolean _remote = _is_remote;
        private final Display _display = getDialogArea().getDisplay();
    }
    
    /** Shows a message on the dialog, as the error message for the error type. */
    class MessageUpdater
    implements
        Runnable
    {
        MessageUpdater(String msg, int type)
        {
            _message = msg;
            _type = type;
        }
        
        /** {@inheritDoc} */
        public void run()
        {
            // Errors go through setErrorMessage, which the title area shows apart from the normal
            // message. Every other type goes to setMessage with its icon type.
            if ( _type == IMessageProvider.ERROR )
            {
                setErrorMessage(_message);
            }
            else
            {
                setMessage(_message, _type);                    
            }
        }
        private final String _message;
        private final int _type;
    }
    
    /** The current configuration added to the workspace by this dialog. */
    volatile EngineConfiguration _added = null;
    /** Clears the added configuration when the user edits the address or port. */
    ModifyListener _config_clearer = null;
    
    /**
     * Written by okPressed just before each connector is built, and copied into that connector's
     * _remote field.
     */
    boolean _is_remote;
    
    /** {@inheritDoc} */
    public void widgetDefaultSelected(SelectionEvent e)
    {
        /* Ignore */
    }

    /** {@inheritDoc} */
    public void widgetSelected(SelectionEvent e)
    {
        // Selection events also fire for the radio button being turned off, so only the newly
        // selected button updates the fields.
        if ( ((Button)e.getSource()).getSelection() )
        {
            updateFieldStates();                    
        }
    }
    
    /** Make sure text fields are disabled unless selected. */
    private void updateFieldStates()
    {
        // check if we're in remote mode...
        if (_remote_button.getSelection())
        {
            // Only the remote and cloud options change enablement. The two branches switch the
            // address and port blocks and the account widgets in opposite directions.
            _address.setEnabled(true);
            _port.setEnabled(true);
            _account_label.setEnabled(false);
            _account_chooser.setEnabled(false);
        }

        // check if we're in cloud mode...
        if (_cloud_button.getSelection())
        {
            _address.setEnabled(false);
            _port.setEnabled(false);
            _account_label.setEnabled(true);
            _account_chooser.setEnabled(true);
        }
    }

    /**
     * Created in createDialogArea; okPressed and updateFieldStates read their selection state.
     */
    Button _local_button, _remote_button, _cloud_button;
    Label _account_label;
    Combo _account_chooser;
    private TextBlock _address, _port;
    private List<CloudAccountConfiguration> _account_list;
}
