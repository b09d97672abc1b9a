/*
 * A question dialog whose first button, the default, installs the given certificate into the store
 * under a fixed alias; any other button just closes it. A failed install is logged and shown as an
 * error, and the dialog still closes normally.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.net.ssl.SystemCertificateStore;

import java.security.cert.X509Certificate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to install the recorder's root certificate in the browser's root store, so that
 * secure pages can be recorded without warnings; installs it when the user agrees.
 */
public class InstallCertificateDialog extends MessageDialog
{
    public InstallCertificateDialog(Shell shell, SystemCertificateStore store, X509Certificate certificate)
    {
        super(shell, TextFactory.getText("InstallCertificateDialog.title"), null,
            TextFactory.getText("InstallCertificateDialog.message", new Object[] { certificate.getSubjectX500Principal().getName() }),
            QUESTION, 0, TextFactory.getText("InstallCertificateDialog.install"), IDialogConstants.SKIP_LABEL);
        _store = store;
        _certificate = certificate;
    }

    @Override
    protected void buttonPressed(int id)
    {
        if (id == 0)
            try
            {
                _store.addCertificate(ALIAS, _certificate);
            }
            catch (Exception e)
            {
                Debug.log.out("InstallCertificateDialog - certificate not installed", e);
                MessageDialog.openError(getShell(), TextFactory.getText("InstallCertificateDialog.title"),
                    TextFactory.getText("InstallCertificateDialog.failed", new Object[] { e.getLocalizedMessage() }));
            }
        // Called on every path, a failed install included, so the return code is set and the
        // dialog closes either way.
        super.buttonPressed(id);
    }

    /**
     * The same alias is used on every install.
     */
    private static final String ALIAS = "wpi-recorder-root";
    private final SystemCertificateStore _store;
    private final X509Certificate _certificate;
}
