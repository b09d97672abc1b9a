package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Activates a privilege set on the controller.  <code>LicenseActivationJob</code>s provide access to several
 * services that cannot be inferred.
 */
abstract class LicenseActivationJob {
    final PrivilegeSet _license;
    /**
     * These keys are relative and are passed to getText, which adds the class prefix.
     */
    public static final String KEY_WIZARD_TITLE="wizard.title";
    public static final String KEY_PROGRESS_TASK="autoprogress.task";
    
    public LicenseActivationJob(PrivilegeSet lic) {
        // Null is rejected here, so subclasses can use _license without checking.
        if (lic==null) {throw new NullPointerException("license");}
        _license=lic;
    }

    /**
     * Gets the I18N key prefix for external text elements.  By default the simple class name followed by
     * "." is prepended to all text keys.
     * @return the value to prepend to any text used in the extension.
     */
    public String getTextKeyPrefix() {
        // For a subclass named Foo, the key "wizard.title" resolves to "Foo.wizard.title". An
        // anonymous subclass has an empty simple name, giving just ".".
        return getClass().getSimpleName()+'.';
    }

    /**
     * Gets a locale-specific text, with the key prefixed by {@link #getTextKeyPrefix()}.
     * @param text_key the resource key.
     * @return the associated text.
     */
    public String getText(String text_key) {
        // The cast makes null the whole parameter array rather than a one-element array holding
        // null.
        return getText(text_key,(Object[])null);
    }

    /**
     * Gets a formatted locale-specific text.
     * @param text_key the resource key.
     * @param params parameters applied to the text.
     * @return the associated text.
     */
    public String getText(String text_key,Object... params) {
        return TextFactory.getText(getTextKeyPrefix()+text_key,params);
    }
    
    /**
     * Gets the I18N resource key, prefixed by {@link #getTextKeyPrefix()}, that indicates the configuration options
     * for the automatic activation option.<br/>
     * By default this returns ".button_automatic".
     * @return the key containing the relevant text for activating the license using the existing internet connection.
     */
    public String getAutomaticOptionKeySuffix() {
        // Unlike the other keys here, this value starts with a dot.
        return ".button_automatic";
    }

    /**
     * Gets the I18N resource key, prefixed by {@link #getTextKeyPrefix()}, that contains instructions for properly 
     * submitting the request manually to the licensing server.<br/>
     * The default implementation returns "manual_export_instructions.wiz_text".
     * @return the key containing the relevant text for the instructions of how to use the exported request file.
     */
    public String getManualExportInstructionsKey() {
        return "manual_export_instructions.wiz_text";
    }
    
    /**
     * Automatically sends the license activation request to the licensing server.
     */
    public abstract void autoSubmit() throws LicenseException;
    
    /**
     * Encapsulates all information, including text and operations, for exporting the request for manual processing.
     * @return the operation for saving the request to a file.
     */
    public abstract FileProcessingOperation createExportLicenseOperation();
    
    
    /**
     * Gets whether the request should be exported after {@link #autoSubmit()}.
     */
    public abstract Boolean exportAfterAutosubmit();
    
    /**
     * This method solicits permission to close the wizard while {@link #autoSubmit()} is running.
     * @param wiz wizard used to display the UI controls.
     * @return <code>true</code> if the job should terminate.
     */
    public abstract boolean requestCancel(final LicenseActivationWizard wiz);
    
}
