/*
 * Presents a non-blocking dialog where the user picks one of four server monitor kinds (agent,
 * Windows, generated web-monitor URL or custom URL), enters host, port, URL and an optional SOCKS
 * proxy, and on OK passes a BackgroundAddRequest to BackgroundConfigurationEnabler. A radio-button
 * listener rewires the modify listeners each time the kind changes, so that host and port either
 * drive the URL field or are filled from it, never both at once. While the add runs, the inputs
 * are disabled. The request's callbacks then close the dialog, re-enable it with an error, or keep
 * an added-but-not-enabled configuration pending in _added_request. A later OK accepts a pending
 * configuration, while an edit or cancel removes it. A static LAST_PROXY_USED carries the last
 * proxy across dialog instances to pre-fill the proxy fields.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.MonitorValidationException;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.WindowsServerMonitorConfiguration;
import com.dalvinia.swt.events.ExpansionLayoutAdapter;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ExceptionUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Dialog to obtain a new server monitor.
 */
@SuppressWarnings("boxing")
public class ServerMonitorAddDialog extends WpiTitleAreaDialog
{
    /**
     * Create an instance.
     * 
     * @param shell shell initiating this dialog.
     */
    private ServerMonitorAddDialog(Shell shell)
    {
        super(shell);
        // Resizable with normal trim, so the window can grow when the advanced proxy section is
        // expanded.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
        setHelpAvailable(true);
    }
    
    /**
     * Open up the {@link ServerMonitorAddDialog} dialog.
     * 
     * @param shell the parent shell.
     */
    public static void open(Shell shell)
    {
        ServerMonitorAddDialog dialog = new ServerMonitorAddDialog(shell);
        // With blocking off, open() returns at once and the dialog stays up on its own, so the
        // local reference is not kept.
        dialog.setBlockOnOpen(false);
        dialog.open();
    }
    
    /**
     * Parses the port text and returns -1 for anything outside 1..65535, setting the invalid-port
     * error as a side effect. A parse failure also becomes -1 and fails the range test, so "abc",
     * "0" and "65536" all return -1 with the same message. "8080" returns 8080 and leaves the
     * message untouched.
     */
    private int getPort(String port_text)
    {
        int port;
        try
        {
            port = Integer.parseInt(port_text);
        }
        catch (NumberFormatException nfe)
        {
            port = -1;
        }
        if ((1 > port)||(port > 65535))
        {
            setErrorMessage(TextFactory.getText("ServerMonitor.invalid_port"));
            port = -1;
        }
        return port;
    }
    
    /**
     * Validate the current state of the dialog, setting an appropriate
     * error message.
     */
    void validate()
    {
        // Any revalidation after an edit first drops a pending added-but-not-enabled
        // configuration, since the inputs no longer match it.
        if (cancelAddedConfiguration()) restoreDefaultMessage();
        String err = null;
        // The final else binds to this _http_selected test, because both inner ifs already have
        // their else branches.
        if (_http_selected)
            if (_url == null)
                err = TextFactory.getText("ServerMonitor.invalid_url");
            else if (!"http".equals(_url.getProtocol()))
                err = TextFactory.getText("ServerMonitor.http_only");
            else
            {
                String port_text = _url.getPort();
                // A null port means the URL uses the default. On a bad port, getPort has already
                // set its message, so the return keeps it from being overwritten with null.
                if ((port_text != null)&&(getPort(port_text) < 0))
                    return; // abort and don't set the error message
            }
        else if (_agent_selected)
            if (getPort(_port_text.getText()) < 0)
                return; // abort and don't set the error message
        // A null err clears any earlier error, which is the case for the Windows kind and for
        // valid HTTP or agent input.
        setErrorMessage(err);
    }
    
    /**
     * Removes any configuration left pending by an earlier warning, so cancelling does not leave
     * it in the manager.
     */
    @Override
    protected void handleDialogCancelled()
    {
        cancelAddedConfiguration();
    }
    
    @Override
    protected void okPressed()
    {
        // A second OK after the added-but-not-enabled warning accepts that configuration as is and
        // closes the dialog, without starting another add.
        if (_added_request != null)
        {
            finishAdd();
            return;
        }
        setErrorMessage(null);
        // All three flags are false until a radio button has been chosen.
        if (!(_windows_selected || _agent_selected || _http_selected))
        {
            setErrorMessage(TextFactory.getText("ServerMonitor.types")); //$NON-NLS-1$
            return;
        }
        validate();
        // validate() leaves an error message behind when the input is bad, so a non-null message
        // here stops the add.
        if (getErrorMessage() != null) return;
        String host = _host_text.getText();
        if (host.length() < 1)
        {
            setErrorMessage(TextFactory.getText("ServerMonitor.host_required")); //$NON-NLS-1$
            // Changing the host text will revalidate the dialog.
            _host_text.addModifyListener(new SingleUseRevalidator());
            return;
        }
        Proxy proxy = null;
        int port = -1;
        // Only the agent kind carries a port and proxy. Windows keeps port -1 and proxy null,
        // which getConfiguration later reads as a Windows monitor, and the HTTP kinds are
        // identified by _url instead.
        if (_agent_selected)
        {
            port = getPort(_port_text.getText());
            if (port < 0) return;
            InetSocketAddress proxyaddy;
            try
            {
                // getProxyAddress sets its own error message before throwing. Only an exception
                // that left no message is logged and reported here.
                proxyaddy = _proxy_selection.getProxyAddress(this);
            }
            catch (RuntimeException re)
            {
                if (getErrorMessage() == null)
                {
                    Debug.log.out("ServerMonitorAddDialog.okPressed - unexpected exception:", re);
                    setErrorMessage(ExceptionUtils.getMessageForUser(re));
                }
                return;
            }
            // An unchecked proxy box becomes Proxy.NO_PROXY, whose type is DIRECT, so
            // getConfiguration resolves the host locally instead of taking the proxy branch.
            if (proxyaddy == null)
                proxy = Proxy.NO_PROXY;
            else
                proxy = new Proxy(Proxy.Type.SOCKS, proxyaddy);
        }
        // The inputs stay disabled while the background add runs. On success they are re-enabled
        // only by the request's failure callback, or the dialog closes. If the call throws, the
        // finally block re-enables them so the dialog is not left frozen.
        setModifiable(false);
        boolean listener_attached = false;
        try
        {
            setMessage(TextFactory.getText("ServerMonitor.adding"), IMessageProvider.INFORMATION); //$NON-NLS-1$
            BackgroundConfigurationEnabler.backgroundEnableConfiguration(getShell(), new BackgroundAddRequest(_url, host, port, proxy));
            listener_attached = true;
        }
        finally
        {
            if (!listener_attached) setModifiable(true);
        }
    }

    /**
     * Cancel the last added monitor configuration, if there is one.
     * 
     * @return if there was a pending async add to cancel.
     */
    private boolean cancelAddedConfiguration()
    {
        // Returns true only when a pending request existed. Clearing the field makes a second call
        // a no-op.
        boolean added = (_added_request != null);
        if (added)
        {
            _added_request.cancelAddConfiguration();
            _added_request = null;
        }
        return added;
    }

    void setModifiable(boolean modifiable)
    {
        // Disables the whole dialog area, both buttons and the bar, so neither input nor OK or
        // Cancel can reach the dialog during an add.
        getDialogArea().setEnabled(modifiable);
        getButton(OK).setEnabled(modifiable);
        getButton(CANCEL).setEnabled(modifiable);
        getButtonBar().setEnabled(modifiable);
    }

    /**
     * Finish adding the monitor.
     * Must be called from the UI thread.
     */
    void finishAdd()
    {
        // Goes to the inherited OK handling, bypassing this class's override, which would
        // otherwise start another add.
        super.okPressed();
    }

    private static Button typeButton(Composite parent, String key)
    {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(TextFactory.getText("ServerMonitor."+key)); //$NON-NLS-1$
        return button;
    }
    
    @Override
    protected Control createDialogAreaControl(Composite parent)
    {
        // The four-column grid holds one spanning row for the types, then host label, host text,
        // port label and port text, then the URL label with its text spanning three columns, and
        // finally the advanced section spanning all four.
        parent = new Composite(parent, SWT.NONE);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
        parent.setLayout(new GridLayout(4, false));
        Group types = new Group(parent, SWT.NONE);
        types.setLayout(new FillLayout(SWT.VERTICAL));
        types.setText(TextFactory.getText("ServerMonitor.types")); //$NON-NLS-1$
        Button agentmon = typeButton(types, "agent");
        Button windowsmon = typeButton(types, "windows");
        Button wpijavamon = typeButton(types, "wpijava");
        Button custommon = typeButton(types, "custom");
        // The Windows option can only be chosen when the local system reports itself as Windows.
        windowsmon.setEnabled(SystemFactory.getInstance().getSystem().isWindows());
        types.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
        FormField host = new FormField(parent, "Hostname:", true, 1);
        FormField port = new FormField(parent, "Port:", false, 1);
        FormField url = new FormField(parent, "URL:", true, 3);
        ExpandableComposite advanced_controls = new ExpandableComposite(parent, SWT.NONE, ExpandableComposite.COMPACT | ExpandableComposite.TWISTIE);
        advanced_controls.setText(TextFactory.getText("Advanced"));
        _proxy_selection = new ProxyEntry(advanced_controls);
        advanced_controls.setClient(_proxy_selection.getControl());
        advanced_controls.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
        // disappearing bug workaround
        increaseMinimumVerticalSize(advanced_controls);
        // Starts expanded when the proxy box was pre-ticked from LAST_PROXY_USED.
        advanced_controls.setExpanded(_proxy_selection.isProxySelected());
        advanced_controls.addExpansionListener(new ExpansionLayoutAdapter(getShell()));
        _host_text = host._text;
        _port_text = port._text;
        _port_text.setText(DEFAULT_HTTP_PORT_STRING);
        ((GridData)_port_text.getLayoutData()).widthHint
            = convertWidthInCharsToPixels(5) + 10;
        // The URL field starts with just the scheme until a kind is chosen.
        url._text.setText("http://");
        host._text.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        // The five-character limit and the digits-only verifier cap input at 99999, so getPort's
        // upper bound still matters.
        _port_text.setTextLimit(5);
        _port_text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);

        // define helper anonymous classes
        final ModifyListener url_updater = new ModifyListener()
        {
            public void modifyText(ModifyEvent evt)
            {
                StringBuilder builder = new StringBuilder(80);
                builder.append("http://");
                builder.append(host._text.getText());
                String porttxt = port._text.getText();
                if (!DEFAULT_HTTP_PORT_STRING.equals(porttxt))
                    builder.append(':').append(porttxt);
                builder.append(DEFAULT_WPI_MONITOR_PATH);
                String full_url = builder.toString();
                _url = new HttpUrl(full_url);
                url._text.setText(full_url);
                validate();
            }
        };
        final ModifyListener host_port_updater = new ModifyListener()
        {
            public void modifyText(ModifyEvent evt)
            {
                String host_str;
                String port_str;
                try
                {
                    // Parses the typed URL into host and port. The finally block validates even
                    // when parsing fails, and the null _url then yields the invalid-URL error. On
                    // success, validation runs before the fields are updated.
                    _url = new HttpUrl(url._text.getText());
                    host_str = _url.getHost();
                    port_str = _url.getPort();
                }
                catch (RuntimeException re)
                {
                    _url = null;
                    Debug.log.out("Error parsing url: "+url._text.getText(), re);
                    return;
                }
                finally
                {
                    validate();
                }
                if (host_str != null)
                    _host_text.setText(host_str);
                // A URL without an explicit port shows the HTTP default in the disabled port
                // field.
                if (port_str == null)
                    port_str = DEFAULT_HTTP_PORT_STRING;
                _port_text.setText(port_str);
            }
        };
        final ModifyListener generic_validator = new GenericValidator();
        SelectionListener type_toggler = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Detaching all of these listeners first means re-selecting a kind never attaches
                // one twice, and the port default written below triggers none of them.
                host._text.removeModifyListener(url_updater);
                port._text.removeModifyListener(url_updater);
                port._text.removeModifyListener(generic_validator);
                url._text.removeModifyListener(host_port_updater);
                // handle type-specific layout changes
                _windows_selected = (e.widget == windowsmon);
                _agent_selected = (e.widget == agentmon);
                // Both URL-based kinds count as HTTP, so exactly one of the three flags is true
                // after any selection.
                _http_selected = (e.widget == wpijavamon)|(e.widget == custommon);
                // Clearing _url makes BackgroundAddRequest build an agent or Windows configuration
                // instead of an HTTP one.
                if (!_http_selected)
                    _url = null;
                host._text.setEnabled(e.widget != custommon);
                port._text.setEnabled(e.widget != custommon);
                port.setVisible(!_windows_selected);
                // The port is replaced only when it is empty or still holds a default, so a typed
                // port survives switching kinds. For example, "80" becomes "1099" when switching
                // to agent, while "8080" stays as it is. The custom kind disables the field and
                // skips this step.
                if (port._text.isVisible() && port._text.isEnabled())
                {
                    String port_text = port._text.getText();
                    if ((port_text.length() == 0)
                        || DEFAULT_AGENT_PORT_STRING.equals(port_text)
                        || DEFAULT_HTTP_PORT_STRING.equals(port_text))
                    {
                        if (_agent_selected)
                            port_text = DEFAULT_AGENT_PORT_STRING;
                        else
                            port_text = DEFAULT_HTTP_PORT_STRING;
                        port._text.setText(port_text);
                    }
                }
                url.setVisible(_http_selected);
                url._text.setEnabled(e.widget == custommon);
                advanced_controls.setVisible(_agent_selected);
                if (e.widget == wpijavamon)
                {
                    host._text.addModifyListener(url_updater);
                    port._text.addModifyListener(url_updater);
                    // Runs the listener once to sync the URL with the current fields. The event
                    // argument is not used, so null is passed.
                    url_updater.modifyText(null);
                }
                else if (e.widget == custommon)
                {
                    url._text.addModifyListener(host_port_updater);
                    host_port_updater.modifyText(null);
                }
                else
                {
                    if (e.widget == agentmon)
                        port._text.addModifyListener(generic_validator);
                    validate();
                }
            }
        };
        
        // attach helper anonymous classes
        agentmon.addSelectionListener(type_toggler);
        windowsmon.addSelectionListener(type_toggler);
        wpijavamon.addSelectionListener(type_toggler);
        custommon.addSelectionListener(type_toggler);
        return parent;
    }

    /**
     * Increase the minimum vertical size so that the pref size can always be
     * shown.
     * <p>
     * Work-around to disappearing children after switching layouts.
     * 
     * @param ctrl control to work on.
     */
    private static void increaseMinimumVerticalSize(Control ctrl)
    {
        // -1 is SWT.DEFAULT, so this is the unconstrained preferred height.
        Point pref_size = ctrl.computeSize(-1, -1);
        ((GridData)ctrl.getLayoutData()).minimumHeight = pref_size.y;
    }

    // fields
    HttpUrl _url = null;
    /**
     * At most one of these groups is true, and _http_selected covers both URL kinds.
     */
    boolean _windows_selected = false, _agent_selected = false, _http_selected = false;
    // widgets/dialog fields
    Text _host_text, _port_text;
    private ProxyEntry _proxy_selection;
    /**
     * Non-null only while a configuration has been added but failed to enable with a validation
     * error, which is set by attachCancellationListener.
     */
    BackgroundAddRequest _added_request = null;
    // class constants
    public static final String DEFAULT_HTTP_PORT_STRING = Integer.toString(80);
    /**
     * Used when the agent kind is selected and the port is empty or still the HTTP default.
     */
    public static final String DEFAULT_AGENT_PORT_STRING = Integer.toString(1099);
    /** The default path to the web-based monitor servlet. */
    public static final String DEFAULT_WPI_MONITOR_PATH = "/WPIMonitor/monitor";
    /** org.eclipse.ui.help context ID. */
    static final String CONTEXT_HELP_ID = WpiCore.WPI_HELP_PLUGIN_ID + ".servers_add_dialog";
    
    /**
     * Shared by all dialog instances. It is set only after a successful enable with a proxy, and
     * ProxyEntry pre-fills its fields only when the stored proxy is SOCKS.
     */
    static Proxy LAST_PROXY_USED;
//////////////////////////////////////////////////////////////////////////////////
// Inner classes
//////////////////////////////////////////////////////////////////////////////////
    
    /** Helper GUI class. */
    static class FormField
    {
        /**
         * Adds a right-aligned label and a single-line text field, taking 1 + text_span grid
         * columns. The label key is looked up through TextFactory.
         */
        FormField(Composite parent, String label_key, boolean fill_text, int text_span)
        {
            _label = new Label(parent, SWT.RIGHT);
            _label.setText(TextFactory.getText(label_key));
            _label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
            _text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
            _text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, fill_text, false, text_span, 1));
        }
        
        public void setVisible(boolean visible)
        {
            _label.setVisible(visible);
            _text.setVisible(visible);
        }
        
        public void setEnabled(boolean enabled)
        {
            _label.setEnabled(enabled);
            _text.setEnabled(enabled);
        }
        
        final Label _label;
        final Text _text;
    }
    
    static class ProxyEntry
    {
        /**
         * Builds the check box and the SOCKS host and port fields. The fields are enabled only
         * while the box is ticked.
         */
        ProxyEntry(Composite parent)
        {
            _control = new Composite(parent, SWT.NONE);
            _control.setLayout(new GridLayout(5, false));
            _use_proxy = new Button(_control, SWT.CHECK);
            _use_proxy.setText(TextFactory.getText("ServerMonitorAddDialog.connect_through_socks")); //$NON-NLS-1$
            _hostname = new FormField(_control, "Hostname:", true, 1);
            _port = new FormField(_control, "Port:", false, 1);
            _port._text.setTextLimit(5);
            InetSocketAddress last_socks_proxy = null;
            // A proxy whose address is not an InetSocketAddress is ignored, which leaves the box
            // unticked.
            if (ServerMonitorAddDialog.LAST_PROXY_USED != null
                &&ServerMonitorAddDialog.LAST_PROXY_USED.type() == Proxy.Type.SOCKS)
            {
                SocketAddress addy = ServerMonitorAddDialog.LAST_PROXY_USED.address();
                if (addy instanceof InetSocketAddress)
                    last_socks_proxy = (InetSocketAddress)addy;
            }
            if (last_socks_proxy != null)
            {
                _hostname._text.setText(last_socks_proxy.getHostName());
                _port._text.setText(Integer.toString(last_socks_proxy.getPort()));
                _use_proxy.setSelection(true);
            }
            else
            {
                _use_proxy.setSelection(false);
                _hostname.setEnabled(false);
                _port.setEnabled(false);
            }
            _use_proxy.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    boolean enabled = ((Button)e.widget).getSelection();
                    _hostname.setEnabled(enabled);
                    _port.setEnabled(enabled);
                }
            });
            _hostname._text.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
            _port._text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        }
        
        public Control getControl()
        {
            return _control;
        }
        
        public boolean isProxySelected()
        {
            return _use_proxy.getSelection();
        }
        
        public InetSocketAddress getProxyAddress(ServerMonitorAddDialog dialog)
        {
            // Returns null when the box is unticked, and okPressed maps that to a direct
            // connection.
            if (!_use_proxy.getSelection()) return null;
            int port;
            try
            {
                // There is no range check here, so a value such as "70000" passes parsing but
                // makes the InetSocketAddress constructor throw IllegalArgumentException.
                // okPressed then reports it as an unexpected exception.
                port = Integer.parseInt(_port._text.getText());
            }
            catch (IllegalArgumentException nfe)
            {
                dialog.setErrorMessage(TextFactory.getText("ServerMonitor.invalid_port")); //$NON-NLS-1$
                // ProxyEntry is static, so the inner validator needs the explicit dialog instance
                // to bind to.
                _port._text.addModifyListener(dialog.new SingleUseRevalidator());
                // Rethrowing makes okPressed stop. Because the message is already set, okPressed
                // does not replace it.
                throw nfe;
            }
            String host = _hostname._text.getText().trim();
            if (host.length() == 0)
            {
                String msg = TextFactory.getText("ServerMonitor.host_required"); //$NON-NLS-1$
                dialog.setErrorMessage(msg);
                _hostname._text.addModifyListener(dialog.new SingleUseRevalidator());
                throw new IllegalArgumentException(msg);
            }
            // This constructor tries to resolve the name immediately and marks the address
            // unresolved if that fails.
            return new InetSocketAddress(host, port);
        }
        
        private final Composite _control;
        private final Button _use_proxy;
        final FormField _hostname, _port;  
    }
    
    /**
     * Helper {@link ModifyListener} that delegates to {@link ServerMonitorAddDialog#validate()}.
     */
    class GenericValidator implements ModifyListener
    {
        /* (non-Javadoc)
         * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
         */
        public void modifyText(ModifyEvent evt)
        {
            // Lets a single edit re-run the dialog's full validation.
            validate();
        }
    }
    
    /**
     * Helper {@link ModifyListener} that validates the dialog and then removes
     * itself as a listener.
     * <p>
     * The widget that triggers the modification event is assumed to be a 
     * {@link Text} instance.
     */
    class SingleUseRevalidator extends GenericValidator
    {
        /* (non-Javadoc)
         * @see com.dalvinia.plugin.wpicore.view.servers.ServerMonitorAddDialog.GenericValidator#modifyText(org.eclipse.swt.events.ModifyEvent)
         */
        public void modifyText(ModifyEvent evt)
        {
            // Validates first, then detaches itself, so only the first edit after an error
            // triggers it. The cast assumes the listener sits on a Text.
            super.modifyText(evt);
            ((Text)evt.widget).removeModifyListener(this);
        }
    }

    /**
     * A {@link BackgroundMonitorEnableRequest} for adding the configuration
     * chosen in the dialog to the monitor configuration manager.
     */
    class BackgroundAddRequest implements BackgroundMonitorEnableRequest
    {
        /** Instantiate a new background add request. */
        BackgroundAddRequest(HttpUrl url, String host, int port, Proxy proxy)
        {
            // Carries either a URL for the HTTP kinds, or a host with port and proxy for agent, or
            // a host with port -1 for Windows.
            _url = url;
            _host = host;
            _port = port;
            _proxy = proxy;
        }
    
        /** @inheritDoc */
        public void monitorEnableFailed(String message, Exception cause)
        {
            // A local copy of the volatile field, so every check below sees the same value.
            ServerMonitorConfiguration config = _configuration;
            int msg_type = IMessageProvider.ERROR;
            if (config != null)
            {
                // Only the exact MonitorValidationException class counts, not subclasses. In that
                // case the configuration stays registered, a warning is shown, and this request
                // becomes the pending one, so the next OK accepts it.
                if ((cause != null)&&(cause.getClass() == MonitorValidationException.class))
                {
                    // give the user a chance to try again
                    message = TextFactory.getText("ServerMonitor.added_but_not_enabled", new Object[]{message}); //$NON-NLS-1$
                    msg_type = IMessageProvider.WARNING;
                    attachCancellationListener();
                }
                else
                {
                    // Any other failure unregisters the configuration, so no partial entry
                    // remains.
                    _manager.removeConfiguration(config);
                    _configuration = null;
                }
            }
            if (msg_type == IMessageProvider.ERROR)
            {
                restoreDefaultMessage();
                setErrorMessage(message);
            }
            else
                setMessage(message, msg_type);
            // Lets the user edit and retry after either outcome.
            setModifiable(true);
        }

        /** @inheritDoc */
        public void monitorEnabled()
        {
            // Records the proxy only after a successful enable. Windows and HTTP requests carry
            // null and leave the previous value in place.
            finishAdd();
            if (_proxy != null) ServerMonitorAddDialog.LAST_PROXY_USED = _proxy;
        }
    
        /** @inheritDoc */
        public ServerMonitorConfiguration getConfiguration() throws UnknownHostException
        {
            // The configuration is built and registered at most once. Later calls return the
            // cached instance until a failure or cancel clears it.
            if (_configuration == null)
            {
                if (_url != null)
                {
                    // must be an HttpServerMonitorConfiguration, done
                    _configuration = new HttpServerMonitorConfiguration(_url);
                }
                else if ((_proxy != null)&&(_proxy.type() != Proxy.Type.DIRECT))
                {
                    // okPressed never gives the Windows kind a proxy, so port -1 cannot reach this
                    // line from this dialog.
                    if (_port < 0) throw new IllegalStateException("Cannot connect to windows monitor via proxy");
                    _configuration = new RemoteAgentServerMonitorConfiguration(_host, _port, _proxy);
                }
                else
                {
                    // Direct connections resolve the host here, and UnknownHostException
                    // propagates to the caller. Port -1 selects Windows. Otherwise an agent is
                    // built with the resolved address and the proxy, which is NO_PROXY.
                    InetAddress address = InetAddress.getByName(_host);
                    if (_port < 0)
                        _configuration = new WindowsServerMonitorConfiguration(address);
                    else
                        _configuration = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress(address, _port), _proxy);
                }
                try
                {
                    // If registration fails, the cache is reset so a later call can rebuild it and
                    // try again.
                    _manager.addConfiguration(_configuration);
                }
                catch (RuntimeException re)
                {
                    _configuration = null;
                    throw re;
                }
            }
            return _configuration;
        }
        
        /**
         * Attach a listener that will cancel this {@link BackgroundMonitorEnableRequest}
         * when the user changes the inputs that will change the configuration to enable.
         */
        private void attachCancellationListener()
        {
            // The next host edit triggers validate(), which cancels this pending request through
            // cancelAddedConfiguration.
            ServerMonitorAddDialog.this._host_text.addModifyListener(new SingleUseRevalidator());
            ServerMonitorAddDialog.this._added_request = this;
        }

        /**
         * Cancel the adding of this configuration.
         */
        void cancelAddConfiguration()
        {
            // Unregisters the configuration and clears the cache, so a later getConfiguration
            // would build a fresh one.
            _manager.removeConfiguration(_configuration);
            _configuration = null;
        }
        
        private final ServerMonitorConfigurationManager _manager = ServerMonitorConfigurationManager.INSTANCE;
        private final String _host;
        private final int _port;
        private final HttpUrl _url;
        private final Proxy _proxy; // may be null
        /**
         * Volatile, so a value written by one thread is visible to any other thread reading it.
         */
        private volatile ServerMonitorConfiguration _configuration = null;
    }
}
