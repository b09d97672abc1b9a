package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.Privileges;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Determines whether a license is appropriate for a given use.  Licenses are generally applicable if they contain
 * the expected privileges.  A set of privileges that is empty is also applicable, defaulting to the assumption that the
 * license is valid when no information is given about what it licenses.
 */
public class ApplicableLicenseRule implements LicenseRule {
    private final String _message_key;
    private final Set<String> _expected_privileges;
    
    /**
     * Private: instances come only from the static factory methods.
     */
    private ApplicableLicenseRule(Set<String> expected_privileges, String mismatch_msg_key) {
        _expected_privileges=expected_privileges;
        _message_key=mismatch_msg_key;
    }
    
    public boolean isLicenseApplicable(PrivilegeSet license) {
        Set<String> privilege_names=license.getPrivilegeNames();
        // Applicable when the license names no privileges or shares at least one with the expected
        // set. With expected {a,b}, {a,x} passes and {x} fails.
        return (privilege_names.isEmpty() || !Collections.disjoint(privilege_names,_expected_privileges)) ;
    }
    
    public void notifyLicenseInapplicable(Shell shell) {
        // The stored key is appended to the "ApplicableLicenseRule." prefix.
        MessageDialog.openInformation(shell, TextFactory.getText("ApplicableLicenseRule.title"), TextFactory.getText("ApplicableLicenseRule."+_message_key));
    }
    
    /**
     * Gets whether a license is appropriate for the controller.
     * @return the license rule for controller activation.
     */
    public static LicenseRule getControllerLicenseRule() {
        // The controller rule accepts a license holding any one of Privileges.PRIVILEGE_NAMES.
        Set<String> controller_privileges=new HashSet<String>(Arrays.asList(Privileges.PRIVILEGE_NAMES));
        return new ApplicableLicenseRule(controller_privileges,"license_not_controller_message");
    }
}
