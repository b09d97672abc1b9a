/*
 * Builds a collapsible "Advanced" section with networking options for a recording: an SNI
 * checkbox, a combo of SSL/TLS protocols registered with the installed security providers, and an
 * optional override for the TCP socket receive window. An init overload loads the controls from
 * either a test case or the application properties. The matching apply overload writes them back
 * to the same target. A receive window size of 0 means no override. The protocol is written back
 * only when the combo has text.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.vm.VmProperties;

import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.Section;

public class AdvancedNetworkingSettingsViewer
{
    private final Section _control;
    private final Button _use_sni_button;
    private final Combo _ssl_protocols;
    private final Button _override_tcp_window_button;
    private final Spinner _tcp_window_spinner;

    public AdvancedNetworkingSettingsViewer(Composite parent) {
        _control = new Section(parent, Section.TWISTIE);
        _control.setText(TextFactory.getText("Advanced"));

        Composite advctrls = new Composite(_control, SWT.NONE);
        _control.setClient(advctrls);
        advctrls.setLayout(new GridLayout(2, false));

        // Spans both columns of the parent's grid. The collapser listener re-lays out the parent
        // when the twistie expands or collapses.
        _control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        _control.addExpansionListener(SectionLayoutCollapser.INSTANCE);

        Group sslsettings = new Group(advctrls, SWT.NONE);
        sslsettings.setText(TextFactory.getText("SSL/TLS"));
        sslsettings.setLayout(new GridLayout(2, false));
        sslsettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        _use_sni_button = new Button(sslsettings, SWT.CHECK);
        _use_sni_button.setText(TextFactory.getText("sni.enable"));
        _use_sni_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        // The checkbox can be edited only when the VM reports SNI support. Its selection is still
        // loaded and applied either way.
        _use_sni_button.setEnabled(VmProperties.isSNIEnabled());

        Label protocol_lbl = new Label(sslsettings, SWT.NONE);
        protocol_lbl.setText(TextFactory.getText("initial_ssl_protocol"));
        protocol_lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        _ssl_protocols = new Combo(sslsettings, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
        _ssl_protocols.setItems(getRegisteredSslProtocols());
        _ssl_protocols.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        _override_tcp_window_button = new Button(advctrls, SWT.CHECK);
        _override_tcp_window_button.setText(TextFactory.getText("AdvancedNetworkingSettingsViewer.sock_recv_override"));
        _override_tcp_window_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        _tcp_window_spinner = new Spinner(advctrls, SWT.BORDER);
        _tcp_window_spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Links the spinner's enabled state to the override checkbox so that the user's toggles
        // enable or disable it.
        ControlEnableSynchronizer.synchronize(_override_tcp_window_button, _tcp_window_spinner, false);
    }
    /**
     * Collects the algorithm of every SSLContext service across all providers. The
     * case-insensitive set removes duplicates that differ only in case and sorts them, so
     * "TLSv1.2" and "tlsv1.2" produce one entry. Removing "Default" under this ordering also drops
     * any other casing of it.
     */
    private static String[] getRegisteredSslProtocols() {
        Set<String> protocol_names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (Provider provider : Security.getProviders()) {
            for (Provider.Service service : provider.getServices()) {
                if (!"SSLContext".equalsIgnoreCase(service.getType())) { continue; }

                protocol_names.add(service.getAlgorithm());
            }
        }
        protocol_names.remove("Default");

        return protocol_names.toArray(StringUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Selects the combo entry for a stored protocol. It looks up the providers that register
     * "SSLContext.<protocol>" and uses the service's own algorithm name, so the text matches the
     * entry spelling in the combo list. If no provider matches, or the filter is rejected, it logs
     * and falls back to the raw text. On a read-only combo, that text takes effect only if it
     * equals an item.
     */
    private void setSslProtocol(String protocol) {
        try {
            // This returns null when no provider supports the protocol, which the next line
            // checks.
            Provider[] providers = Security.getProviders("SSLContext." + protocol);
            if (providers != null) {
                for (Provider provider : providers) {
                    Provider.Service service = provider.getService("SSLContext", protocol);
                    if (service != null) {
                        _ssl_protocols.setText(service.getAlgorithm());
                        return;
                    } else {
                        Debug.log.out("Provider failed to return registered service for " + protocol,
                                new IllegalStateException());
                    }
                }
            }
            Debug.log.out("AdvancedNetworkingSettingsViewer.setSslProtocol - missing security algorithm? " + protocol);
        } catch (InvalidParameterException ipe) {
            Debug.log.out("AdvancedNetworkingSettingsViewer.setSslProtocol -", ipe);
        }
        _ssl_protocols.setText(protocol);
    }

    /**
     * Initialize the SNI and SSL controls from the given test case
     */
    public void init(HTTPTestCase testcase) {
        _use_sni_button.setSelection(testcase.getUseSNI());
        setSslProtocol(testcase.getSslConnectionPreferences().getProtocol());
        initSocketReceiveOverride(testcase.getSocketReceiveBufferSize());
    }

    /**
     * Initialize the SNI and SSL controls from the application properties.
     */
    public void init(SystemProperties props) {
        _use_sni_button.setSelection(props.useSNIDuringRecording());
        setSslProtocol(props.getRecordingSslProtocolPreference());
        initSocketReceiveOverride(props.getRecordingSocketReceiveWindowOverride());
    }

    /**
     * Any size of 0 or below counts as no override. The enabled state is set directly here because
     * setting the selection in code does not fire the events the synchronizer listens for.
     */
    private void initSocketReceiveOverride(final int socket_recv_size) {
        final boolean isoverride = (socket_recv_size > 0);

        _override_tcp_window_button.setSelection(isoverride);
        _tcp_window_spinner.setEnabled(isoverride);
        // The spinner ranges from 0 to 0x3fffffff with no decimal digits, a step of 1 and a page
        // step of 1024. When there is no override, it shows 0xffff, which is never read back,
        // because getSocketReceiveWindowSize returns 0 while the checkbox is clear.
        _tcp_window_spinner.setValues(isoverride ? socket_recv_size : 0xffff /* default; not used */,
                                      0, 0x3fffffff, 0, 1, 0x400);
    }

    private int getSocketReceiveWindowSize() {
        if (!_override_tcp_window_button.getSelection()) {
            return 0;  // feature disabled
        }
        return _tcp_window_spinner.getSelection();
    }

    /**
     * Apply the state of the SNI and SSL controls to the given test case
     */
    public void apply(HTTPTestCase testcase) {
        testcase.setUseSNI(_use_sni_button.getSelection());
        // A null protocol leaves the test case's existing protocol unchanged rather than clearing
        // it.
        final String protocol = getSelectedSslProtocol();
        if (protocol != null) {
            testcase.getSslConnectionPreferences().setProtocol(protocol);
        }
        testcase.setSocketReceiveBufferSize(getSocketReceiveWindowSize());
    }

    /**
     * Apply the state of the SNI and SSL controls to the application preferences.
     */
    public void apply(SystemProperties props) {
        props.setUseSNIDuringRecording(_use_sni_button.getSelection());
        final String protocol = getSelectedSslProtocol();
        if (protocol != null) {
            props.setRecordingSslProtocolPreference(protocol);
        }
        props.setRecordingSocketReceiveWindowOverride(getSocketReceiveWindowSize());
    }

    /**
     * An empty combo text, meaning nothing was selected, maps to null so that both apply overloads
     * skip the protocol.
     */
    private String getSelectedSslProtocol() {
        final String txt = _ssl_protocols.getText();
        if (txt.length() == 0) {
            return null;
        }
        return txt;
    }

    /**
     * Returns the section so the caller can lay it out or hide it.
     */
    public Control getControl() {
        return _control;
    }
}
