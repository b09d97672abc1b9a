/*
 * Shows a title-area dialog announcing a new software release. Its message, warning level and
 * second action depend on the recommendation's action: PURCHASE, UPGRADE or LOGIN. The body offers
 * a link to the release's features plus one action button. The button bar adds a reminder checkbox
 * and a day-count spinner, whose values okPressed stores in system properties. For UPGRADE with
 * pending licenses, the action closes this dialog through okPressed and opens a license install
 * dialog, which opens the upgrade link once licenses are installed.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseUpgradeRecommendation;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallDialog;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallListener;
import com.dalvinia.swt.WPImageCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

class NewReleaseDialog extends WpiTitleAreaDialog{


    /**
     * The title carries the release name. An action outside the three cases leaves messagekey
     * null, so no default message is set.
     */
    NewReleaseDialog( final Shell s, final UpgradeRecommendation upgrade, final PortalServiceDatabase db ){
        super(s, "c.w.p.w.NewReleaseDialog"); //NOI18N
        _upgrade_recommendation = upgrade;
        _db = db;
        setDefaultFormTitle(TextFactory.getText("NewReleaseDialog.title"
                , new Object[]{upgrade.software_upgrade._release_name}));
        String messagekey = null;
        switch( upgrade.software_upgrade._action ){
            case PURCHASE:
                messagekey = "NewReleaseDialog.message.upgrade"; //NOI18N
                break;
            case UPGRADE:
                messagekey = "NewReleaseDialog.message.ready"; //NOI18N
                break;
            case LOGIN:
                messagekey = "NewReleaseDialog.message.login"; //NOI18N
                break;
        }
        if( messagekey != null ) setDefaultMessage(TextFactory.getText(messagekey));
    }// NewReleaseDialog


    /**
     * Opens its URL in the external browser when its button is selected. A PartInitException is
     * only logged, so the user sees nothing happen.
     */
    static class LinkRunner extends SelectionAdapter{

        private final URL _target;

        LinkRunner( final URL target ){
            _target = target;
        }// LinkRunner

        /**
         * Protected so the license-aware subclass can open the same link later, from its install
         * callback.
         */
        protected void launchLink(){
            try {
                PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(_target);
            } catch (PartInitException ex) {
                Debug.log.out("NewVersionDialog$LinkRunner.launchLink", ex);
            }

        }// launchLink

        @Override public void widgetSelected( final SelectionEvent e ){
            launchLink();
        }// widgetSelected

    }//class LinkRunner


    /**
     * Each call fills both cells of one row in the two-column grid: an arrow button indented 30
     * and 10 pixels, and a label that takes the spare width.
     */
    private void createButtonAndLabel( final Composite parent, final String text, final SelectionListener listener ){
        final Button button = new Button(parent, SWT.PUSH);
        button.setImage(WPImageCache.getInstance().getImage("FatGreenArrow.gif")); //NOI18N
        button.addSelectionListener(listener);
        final GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalIndent = 30;
        data.verticalIndent = 10;
        button.setLayoutData(data);
        final Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }// createButtonAndLabel


    /**
     * Each button sits in its own try, so a bad features URL still leaves the action button, and
     * the reverse. An action with no matching case leaves only the features row.
     */
    @Override protected Control createDialogAreaControl( final Composite parent ){
        final Composite body = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        body.setLayout(layout);

        try {
            createButtonAndLabel(body, TextFactory.getText("NewReleaseDialog.button1"
                    , new Object[]{_upgrade_recommendation.software_upgrade._release_name}) //NOI18N
                    , new LinkRunner(new URL(SystemProperties.getInstance().getPermlink("LatestFeatures")))); //NOI18N
        } catch (MalformedURLException mue) {
            Debug.log.out("NewReleaseDialog - unable to resolve latest features URL:", mue); //NOI18N
        }

        try {
            switch( _upgrade_recommendation.software_upgrade._action ){
                case PURCHASE:
                    createButtonAndLabel(body, TextFactory.getText("NewReleaseDialog.button2.upgrade") //NOI18N
                        , new LinkRunner(new URL(SystemProperties.getInstance().getPermlink("HowToUpgradeLicense")))); //NOI18N
                    break;

                case UPGRADE:
                    // UPGRADE uses the license-aware launcher instead of a plain link.
                    createButtonAndLabel(body, TextFactory.getText("NewReleaseDialog.button2.ready") //NOI18N
                        , new LicenseAndSoftwareUpgradeLauncher(new URL(SystemProperties.getInstance().getPermlink("HowToUpgradeSoftware")))); //NOI18N
                    break;

                case LOGIN:
                    createButtonAndLabel(body, TextFactory.getText("NewReleaseDialog.button2.login") //NOI18N
                        , new SelectionAdapter(){
                            @Override public void widgetSelected( final SelectionEvent e ){
                                // Opens preferences limited to the portal page, with no parent
                                // shell, and blocks until closed. Only an OK result calls
                                // NewReleaseChecker.scheduleNow.
                                final PreferenceDialog dialog = PreferencesUtil
                                        .createPreferenceDialogOn(
                                            null
                                            , "com.dalvinia.plugin.wpicore.prefs.portal" //NOI18N
                                            , new String[]{"com.dalvinia.plugin.wpicore.prefs.portal"} //NOI18N
                                            , null
                                            , PreferencesUtil.OPTION_FILTER_LOCKED );
                                dialog.setBlockOnOpen(true);
                                if( dialog.open() == OK ) NewReleaseChecker.scheduleNow();
                            }
                        });
                    break;
            }
        } catch (MalformedURLException ex) {
            Debug.log.out("NewReleaseDialog - unable to generate upgrade link", ex); //NOI18N
        }

        return body;
    }// createDialogAreaControl


    /**
     * Non-static so it can read the dialog's recommendation and database and call its okPressed.
     */
    class LicenseAndSoftwareUpgradeLauncher extends LinkRunner{

        LicenseAndSoftwareUpgradeLauncher( final URL url ){
            super(url);
        }// LicenseAndSoftwareUpgradeLauncher

        @Override public void widgetSelected( final SelectionEvent evt ){
            final LicenseUpgradeRecommendation licenses = _upgrade_recommendation.license_upgrade;
            // With no license to install, it behaves like a plain LinkRunner and opens the
            // software upgrade link at once.
            if( licenses == null || licenses.licenses == null || licenses.licenses.length <= 0 ){
                super.widgetSelected(evt);
                return;
            }

            // Capture the parent shell before okPressed() closes this dialog
            final Shell parentshell = NewReleaseDialog.this.getParentShell();

            // Runs this dialog's okPressed, so the reminder settings are saved on this path as
            // well before the dialog closes.
            NewReleaseDialog.this.okPressed();

            LicenseInstallDialog.createLicenseAsSoftwareUpgradePrerequisiteDialog(
                    parentshell, _upgrade_recommendation, _db
                    , new LicenseInstallListener(){
                        // On this path the upgrade link is opened only from this callback, after
                        // licenses are installed.
                        @Override public void licensesInstalled( final Collection<String> serials ){
                            launchLink();
                        }
                    }).open();
        }// widgetSelected

    }//class LicenseAndSoftwareUpgradeLauncher


    /**
     * Four columns hold the checkbox, the spinner, the "days" label and the inherited button area.
     * That area is created with body as its parent so the standard buttons share the row and take
     * the remaining width.
     */
    @Override protected Control createButtonBar( final Composite parent ){
        final Composite body = new Composite(parent, SWT.NONE);
        body.setLayoutData(new GridData(SWT.FILL, GridData.END, false, false));
        final GridLayout layout = new GridLayout(4, false);
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        body.setLayout(layout);

        _remind = new Button(body, SWT.CHECK);
        _remind.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _remind.setText(TextFactory.getText("NewReleaseDialog.remind_me")); //NOI18N
        // The reminder starts enabled each time the dialog opens.
        _remind.setSelection(true);

        _reminder_period = new Spinner(body, SWT.BORDER);
        // A minimum of 1 keeps the next reminder date at least one day ahead.
        _reminder_period.setMinimum(1);
        _reminder_period.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        // Prefilled with the last saved period.
        _reminder_period.setSelection(SystemProperties.getInstance().getNewVersionReminderPeriod());

        final Label label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("days")); //NOI18N
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

        final Control button_area = super.createButtonBar(body);
        button_area.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        return body;
    }// createButtonBar


    /**
     * PURCHASE and LOGIN show as warnings; UPGRADE and any other action show as information.
     */
    @Override protected int getDefaultMessageType(){
        switch( _upgrade_recommendation.software_upgrade._action ){
            case PURCHASE:
            case LOGIN:
                return IMessageProvider.WARNING;
        }
        return IMessageProvider.INFORMATION;
    }// getDefaultMessageType


    /**
     * Records this release as reminded, stores the period, and sets the next reminder date to the
     * current time plus that many days. Calendar.add carries across month and year ends, so a
     * period of 7 always lands seven days later. The widgets are read before super.okPressed
     * closes the dialog.
     */
    @Override protected void okPressed(){
        final SystemProperties sysprops = SystemProperties.getInstance();
        sysprops.setLastVersionReminded(_upgrade_recommendation.software_upgrade._update_version);
        final int reminder_period = _reminder_period.getSelection();
        sysprops.setNewVersionReminderPeriod(reminder_period);
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, reminder_period);
        sysprops.setNewVersionReminderDate(cal.getTime());
        sysprops.setNewVersionReminderEnabled(_remind.getSelection());
        super.okPressed();
    }// okPressed


    final UpgradeRecommendation _upgrade_recommendation;
    final PortalServiceDatabase _db;
    private Button _remind;
    private Spinner _reminder_period;


}// class NewReleaseDialog
