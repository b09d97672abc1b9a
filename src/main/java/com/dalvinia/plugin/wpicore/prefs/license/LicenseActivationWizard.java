/*
 * Drives one license activation job through a wizard with two branches. The automatic branch
 * submits the activation from a progress page and may then export the license to a file. The
 * manual branch may export a file first and then shows instructions. addPages builds the pages in
 * a fixed order. getNextPage sends the type page to the first page of the chosen branch and ends
 * each branch at its last page. canFinish enables Finish only on those last pages once they are
 * complete. The listeners installed in setContainer start the submission and run the manual
 * export, and _successful tells the caller how the dialog ended.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.webservice.ClientException;
import com.dalvinia.plugin.wpicore.portal.PortalConnectivityMonitor;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * This wizard collects information from the user to activate a license.
 */
public class LicenseActivationWizard extends Wizard {

    public LicenseActivationWizard(LicenseActivationJob model) {
        _job = model;
        _toolkit_creator = new FormToolkitCreator(this);
        setWindowTitle(_job.getText("wizard.title"));
        // Needed because AutoActivationRunner runs the submission through getContainer().run,
        // which reports to the container's progress monitor.
        setNeedsProgressMonitor(true);
    }

    /**
     * The order of the addPage calls matters: for pages it does not route itself, getNextPage
     * falls back to the superclass, which steps to the next added page. Progress leads to auto
     * export, and manual selection leads to the instructions.
     */
    public void addPages() {
        _type_page = new ToggleWizardPage("ActivationTypeSelection", null,
            _job.getAutomaticOptionKeySuffix(), ".button_manual"); //$NON-NLS-1$
        // The license serial is the single parameter of the intro text.
        _type_page.configureText(_job.getTextKeyPrefix() + "wizard_intro", //$NON-NLS-1$
            null, new Object[] { _job._license.getSerial() }, null, null);
        // go straight to manual activation if we know it will fail to try automatic:
        if (Boolean.FALSE.equals(PortalConnectivityMonitor.getLastConnectivityState()))
            _type_page.setSelectedToggleOption(ACTIVATION_SELECTION_MANUAL);
        else _type_page.setSelectedToggleOption(ACTIVATION_SELECTION_AUTOMATIC);
        addPage(_type_page);

        _auto_activate_page = new PlainTextWizardPage("ActivationJobProgress", null); //$NON-NLS-1$
        prepareAutoProgressText();
        addPage(_auto_activate_page);

        // exportAfterAutosubmit is a Boolean with three states, and only FALSE drops the export
        // page. With null the export page exists, and canFinish also lets the user finish on the
        // progress page, so the export is optional. With TRUE the user must go on to the export
        // page.
        if (!Boolean.FALSE.equals(_job.exportAfterAutosubmit())) {
            _auto_export_page = new FileSelectionPage("ExportLicense", null); //$NON-NLS-1$
            _auto_export_page.configureText(_job.getTextKeyPrefix() + "auto_export", //$NON-NLS-1$
                null, null, null, null);
            _auto_export_page.suggestFileNameInUserHome(
                lookupSuggestedFileName("auto_export")); //$NON-NLS-1$
            addPage(_auto_export_page);
        }

        // Created in every case but added last, so it ends the manual branch whether or not a
        // selection page comes before it.
        _manual_exported_page = new PlainTextWizardPage("ManualExportInstructions",
            _toolkit_creator);
        _manual_exported_page
            .setExpandWizardTextURLs(true);
        _manual_exported_page
            .setParseWizardTextTags(true);

        // Jobs that can export a manual file get a file chooser before the instructions. Other
        // jobs get instructions filled in now with null parameters, because no file path exists.
        if (_job instanceof ActivationJobWithManualExport) {
            _manual_selection_page = new FileSelectionPage("ManualActivationExport", null); //$NON-NLS-1$
            _manual_selection_page.configureText(_job.getTextKeyPrefix()
                + "manual_export", null, null, null, null); //$NON-NLS-1$
            _manual_selection_page.suggestFileNameInUserHome(
                lookupSuggestedFileName("manual_export")); //$NON-NLS-1$
            addPage(_manual_selection_page);
        } else configureManualExportInstructions(null);
        addPage(_manual_exported_page);
    }

    /**
     * For example, key "auto_export" reads text "auto_export.suggested_file" with the serial as
     * its parameter.
     */
    private String lookupSuggestedFileName(String key) {
        return _job.getText(key + ".suggested_file", //$NON-NLS-1$
            _job._license.getSerial());
    }

    /**
     * Any finish counts as success unless it happens on the auto export page. There the export
     * operation runs, and a null file means failure, so false keeps the dialog open.
     */
    public boolean performFinish() {
        _successful = true;
        if (getContainer().getCurrentPage() == _auto_export_page)
            _successful &= _auto_export_page
                .runFileOperation(_job.createExportLicenseOperation()) != null;
        return _successful;
    }

    /**
     * The flag is cleared first so that a refused cancel still leaves it false. The dialog closes
     * only if the job accepts the cancel request and the superclass agrees.
     */
    public boolean performCancel() {
        _successful = false;
        return _job.requestCancel(this) && super.performCancel();
    }

    /**
     * Finish is allowed on the instructions page, on the auto export page, or on the progress page
     * when an export is not required, and only once that page is complete. The progress page stays
     * incomplete until a submission succeeds. The null checks keep a missing export page from
     * matching a null current page.
     */
    public boolean canFinish() {
        IWizardPage current_page = getContainer().getCurrentPage();
        return (current_page == _manual_exported_page //
            || (current_page == _auto_export_page && _auto_export_page != null) //
            || (current_page == _auto_activate_page &&
            !Boolean.TRUE.equals(_job.exportAfterAutosubmit()))) &&
            current_page != null && current_page.isPageComplete();
    }

    /**
     * Returns null for an unknown toggle value, and for the last page of each branch so that one
     * branch never flows into the other. Without an export page, for example, the page after
     * progress in add order would be a manual page.
     */
    public IWizardPage getNextPage(IWizardPage page) {
        if (page == _type_page) {
            switch (_type_page
                .getSelectedToggleOption()) {
                case ACTIVATION_SELECTION_AUTOMATIC:
                    return _auto_activate_page;
                case ACTIVATION_SELECTION_MANUAL:
                    IWizardPage first_manual_page = _manual_selection_page;
                    if (first_manual_page == null) first_manual_page =
                        _manual_exported_page;
                    return first_manual_page;
                default:
                    return null;
            }
        }
        IWizardPage last_auto_page = _auto_export_page;
        if (last_auto_page == null) last_auto_page = _auto_activate_page;
        if (page == last_auto_page || page == _manual_exported_page) return null;
        return super.getNextPage(page);
    }

    public void dispose() {
        _toolkit_creator.dispose(this);
        super.dispose();
    }

    /**
     * Marks the page incomplete, so Finish and Next stay off until a new submission succeeds, and
     * resets the text each time the page is shown, which clears an earlier failure message.
     */
    void prepareAutoProgressText() {
        _auto_activate_page.setPageComplete(false);
        _auto_activate_page.configureText(_job.getTextKeyPrefix() + "auto_activate_progress", //$NON-NLS-1$
            null, null, new Object[] { _job._license.getSerial() }, null);
    }

    public void setContainer(IWizardContainer container) {
        super.setContainer(container);

        // The runner listens for page changes and starts the automatic submission whenever the
        // progress page is shown.
        if (container instanceof IPageChangeProvider)
            ((IPageChangeProvider) container).addPageChangedListener
                (new AutoActivationRunner());

        // Only a WizardDialog gives page-changing events, which can veto a flip; without one, no
        // manual export is run.
        if (_job instanceof ActivationJobWithManualExport && container instanceof WizardDialog) {
            ((WizardDialog) container).addPageChangingListener(new IPageChangingListener() {
                public void handlePageChanging(PageChangingEvent evt) {
                    // The export runs just before the instructions page would be shown, so its
                    // file path can go into the instructions text.
                    if (evt.getTargetPage() == _manual_exported_page) {
                        File result = _manual_selection_page.runFileOperation
                            (((ActivationJobWithManualExport) _job)
                            .createManualExportOperation());
                        boolean ok = result != null;
                        if (ok) configureManualExportInstructions
                            (new Object[] { result.getAbsolutePath() });
                        // A failed export leaves the selection page incomplete, and &= vetoes the
                        // flip without overriding a veto from another listener.
                        _manual_selection_page.setPageComplete(ok);
                        _manual_exported_page.allowFlipToPreviousPage(false);
                        evt.doit &= ok;
                    }
                }
            });
        }
    }

    /**
     * Title, description and message come from fixed keys. Only the body uses the job's key and
     * the given parameters, which are the export file path, or null when there is none.
     */
    void configureManualExportInstructions(Object[] wiz_text_params) {
        _manual_exported_page.setTitle(_job
            .getText("manual_export_instructions.title")); //$NON-NLS-1$
        _manual_exported_page
            .setDescription(_job.getText("manual_export_instructions" + //$NON-NLS-1$
                ".description")); //$NON-NLS-1$
        _manual_exported_page
            .setMessage(_job.getText("manual_export_instructions" + ".message")); //$NON-NLS-1$ //$NON-NLS-2$
        _manual_exported_page.setWizardText(_job
            .getText(_job.getManualExportInstructionsKey(), wiz_text_params));
        String height = _job.getText("manual_export_instructions" + //$NON-NLS-1$
            ".wiz_text_height"); //$NON-NLS-1$
        // A height text that is not a number is logged, and the page keeps its default height.
        try {
            _manual_exported_page.suggestTextHeight
                (Integer.parseInt(height));
        } catch (NumberFormatException nfe) {
            Debug.log.out("Height suggestion for page " + //$NON-NLS-1$
                _manual_exported_page.getName() + " invalid: " + height); //$NON-NLS-1$
        }
    }

    /**
     * Indices of the toggle options on the type page; addPages preselects one and getNextPage
     * routes on them.
     */
    private static final int ACTIVATION_SELECTION_AUTOMATIC = 0;
    private static final int ACTIVATION_SELECTION_MANUAL = 1;

    /** Allow user to select one of automatic or manual activation */
    private ToggleWizardPage _type_page = null;
    /** Progress page for automatic activation */
    PlainTextWizardPage _auto_activate_page = null;
    /** Text page to display manual exported instructions */
    PlainTextWizardPage _manual_exported_page = null;
    /** File chooser page to allow user to export license for automatic activation */
    FileSelectionPage _auto_export_page = null;
    /** File chooser page to allow user to choose manual exported file */
    FileSelectionPage _manual_selection_page = null;

    /** For creating widget toolkit objects */
    private final FormToolkitCreator _toolkit_creator;
    /** Model for the activation data held by the wizard */
    public final LicenseActivationJob _job;
    /** Whether or not the last execution of the wizard completed successfully */
    public boolean _successful = false;

    /** Split auto activation off into a separate thread */
    class AutoActivationRunner implements Runnable, IRunnableWithProgress,
        IPageChangedListener {

        /**
         * The run is posted with asyncExec, so the submission starts after the page change
         * completes rather than inside this listener.
         */
        public void pageChanged(PageChangedEvent evt) {
            if (evt.getSelectedPage() == _auto_activate_page) {
                prepareAutoProgressText();
                ((IShellProvider) evt.getPageChangeProvider()).getShell()
                    .getDisplay().asyncExec(this);
            }
        }

        /**
         * A LicenseException is wrapped because this method may throw only
         * InvocationTargetException or InterruptedException; the wrapped exception comes back out
         * of container.run in the method below.
         */
        public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
            monitor.beginTask(_job.getText("autoprogress.task"), //$NON-NLS-1$
                IProgressMonitor.UNKNOWN);
            try {
                _job.autoSubmit();
            } catch (LicenseException le) {
                throw new InvocationTargetException(le);
            }
            monitor.done();
        }

        /**
         * Runs forked and without cancel, and marks the page complete only if the run returns
         * normally.
         */
        public void run() {
            Throwable exception = null;
            try {
                getContainer().run(true, false, this);
                _auto_activate_page.setPageComplete(true);
            } catch (InvocationTargetException ite) {
                Throwable source = ite.getCause();
                // LicenseException and ClientException causes are unwrapped so the user sees their
                // message; any other cause keeps its wrapper.
                if ((source instanceof LicenseException) || (source instanceof ClientException))
                    exception = source;
                else exception = ite;
            } catch (InterruptedException ie) {
                exception = ie;
            }

            String key;
            Object[] wiz_params = null;
            if (exception == null) {
                key = "auto_activate_success"; //$NON-NLS-1$
                // After success the user cannot go back, the buttons reflect the now complete
                // page, and the listener is removed so that no later page change submits again.
                _auto_activate_page.allowFlipToPreviousPage(false);
                getContainer().updateButtons();
                ((IPageChangeProvider) getContainer())
                    .removePageChangedListener(this);
            } else {
                key = "auto_activate_failed"; //$NON-NLS-1$
                String message = ExceptionUtils.getMessageForUser(exception);
                ClientException ce = (ClientException) ExceptionUtils
                    .findCause(exception, ClientException.class);
                // A ClientException caused by an IOException points to a connection problem, so
                // the help text is added to the message.
                if (ce != null && ce.getCause() instanceof IOException)
                    message += '\n' + TextFactory
                        .getText("LicenseActivationWizard.automatic.no_connectivity_help");
                wiz_params = new Object[] { message };
            }
            // The key is the job's prefix plus the success or failure suffix, with the serial and,
            // on failure, the message as parameters.
            _auto_activate_page.configureText(_job
                .getTextKeyPrefix()
                + key, null, null, new Object[] { _job._license
                .getSerial() }, wiz_params);
        }

    }
}
