/*
 * Upgrades an installed license to a replacement. autoSubmit deactivates the current license if it
 * is activated, saves the deactivated copy to a temporary file, installs the replacement through
 * PrivilegeManager, and activates it if needed. If that fails, it reinstalls the saved copy, tries
 * to reactivate the old license, and rethrows. The installed result stays in _upgraded, which
 * createExportLicenseOperation relies on, so export only makes sense after a successful
 * autoSubmit.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivationConnection;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Replaces an existing license with a replacement license, deactivating the
 * existing one first when it is activated.
 */
class LicenseUpgraderJob extends LicenseActivationJob
{
    public LicenseUpgraderJob(
        PrivilegeSet existing,
        ByteArrayBuffer replacement,
        PrivilegeSet parsed_replacement
        )
    {
        super(existing);
        _replacement_license = replacement;
        // The parsed replacement is read only here, to record whether it needs activation; the raw
        // bytes are what get installed later.
        _will_require_reactivation = parsed_replacement.needsActivation();
    }

    // Neither the current license nor its replacement needs the activation
    // server, so offer the option that works without a network connection.
    //
    @Override
    public String getAutomaticOptionKeySuffix()
    {
        String key;
        // For example, an unactivated current license plus a replacement that needs no activation
        // gives ".button_automatic_nonet"; any other combination uses the superclass key.
        if( !_will_require_reactivation && !_license.isActivated() )
            key = ".button_automatic_nonet";
        else
            key = super.getAutomaticOptionKeySuffix();
        return key;
    }

    @Override
    public String getManualExportInstructionsKey()
    {
        final String key;
        // An activated license gets the deactivate instructions, and an unactivated one the plain
        // removal instructions.
        if( _license.isActivated() )
            key = "manual_export_instructions.wiz_text_deactivate";
        else
            key = "manual_export_instructions.wiz_text_remove";
        return key;
    }

    @Override
    public Boolean exportAfterAutosubmit()
    {
        return Boolean.FALSE;
    }

    @Override
    public void autoSubmit()
        throws LicenseException
    {
        LicenseActivationConnection connector
            = new PortalLicenseActivationConnection();

        // deactivate yields a separate deactivated copy, so the identity check in the catch block
        // below tells whether a deactivation actually happened.
        if( _license.isActivated() )
            _deactivated = new LicenseActivator(connector,_license).deactivate();
        else
            _deactivated = _license;

        try
        {
            this.backupAndReplaceLicense( connector );
        }
        catch( LicenseException le )
        {
            Debug.log.out( "LicenseUpgraderJob: upgrade failed", le );
            // Reactivation is attempted only when this call deactivated something. If it fails,
            // that is logged and the original exception is still thrown.
            if( _deactivated!=_license )
            {
                // Try to revert to the deactivated copy.
                //
                try
                {
                    new LicenseActivator(connector, _deactivated).activate();
                }
                catch( ActivationException doubletrouble )
                {
                    Debug.log.out( "LicenseUpgraderJob: unable to reactivate"
                        + " deactivated license", doubletrouble );
                }
            }
            throw le;
        }
        finally
        {
            // Cleared on every exit, so _deactivated holds a value only while autoSubmit runs.
            _deactivated = null;
        }
    }

    private void backupAndReplaceLicense(
        LicenseActivationConnection connector
        )
        throws LicenseException
    {
        try
        {
            final File backup = File.createTempFile(_license.getSerial(),".license");
            try
            {
                // The backup holds the deactivated copy, so a restore from it reinstalls the old
                // license without activation.
                new BackupSingleLicenseOperation(_deactivated).export( backup );
                try
                {
                    this.replaceLicense(connector);
                }
                catch( LicenseException le )
                {
                    // Restore errors are logged inside restoreLicense rather than thrown, so the
                    // original failure is the one that propagates.
                    restoreLicense(backup);
                    throw le;
                }
            }
            finally
            {
                // The temporary backup is removed on success and on failure alike.
                backup.delete();
            }
        }
        catch( IOException ie )
        {
            // An IOException from creating the temp file or writing the backup is reported as an
            // ActivationException with the "backup_failed" text.
            throw new ActivationException(
                this.getText( "backup_failed" ), ie );
        }
    }

    private void replaceLicense(
        LicenseActivationConnection connector
        )
        throws LicenseException
    {
        _upgraded
            = PrivilegeManager.getInstance().replacePrivilegeSet( _replacement_license );
        // After this, _upgraded is either the installed set or its activated copy, and that is
        // what a later export writes.
        if( _upgraded.needsActivation() && !_upgraded.isActivated() )
            _upgraded = new LicenseActivator( connector, _upgraded ).activate();
    }

    private void restoreLicense( File backup )
    {
        try
        {
            PrivilegeManager.getInstance().replacePrivilegeSet(
                new ByteArrayBuffer( FileUtilities.loadFile(backup)) );
        }
        catch( Exception ex )
        {
            // The failure is only logged, leaving whatever replacePrivilegeSet managed to install
            // in place.
            Debug.log.out( "LicenseUpgraderJob - unable to restore license "
                + _license.getSerial() + " from backup copy ("
                + backup + ")", ex );
        }
    }

    @Override
    public FileProcessingOperation createExportLicenseOperation()
    {
        return new BackupSingleLicenseOperation(_upgraded);
    }

    @Override
    public boolean requestCancel( LicenseActivationWizard wizzy )
    {
        // Cancelling is always allowed for this job.
        return true;
    }

    private PrivilegeSet _upgraded = null;
        // The upgraded and possibly activated privilege set.
    private PrivilegeSet _deactivated = null;
        // The non-activated copy we positively know has been unused.
    private final boolean _will_require_reactivation;
    private final ByteArrayBuffer _replacement_license;
        // The contents of the license that we've been asked to install in the
        // place of the current one.
}
