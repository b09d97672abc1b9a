/*
 * Builds the text of an activation request from a licence and the current user, host and user
 * licence id, and writes it out as UTF-8 bytes or to a file.
 */
package com.dalvinia.privilege;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * An activation or deactivation request for one licence: its content with the user and machine it
 * is bound to. Sent to the licence server, or saved to a file for a manual request.
 */
public class ActivationBundle
{
    private final PrivilegeSet _license;

    ActivationBundle(PrivilegeSet license)
    {
        _license = license;
    }

    public byte[] toBytes()
    {
        // One key=value pair per line, each ending in a newline; the licence content is Base64 so
        // binary data stays on one line, and user, host and uid are read anew at each call.
        String request = "serial=" + _license.getSerial()
            + "\nuser=" + System.getProperty("user.name")
            + "\nhost=" + LicenseActivator.getHostName()
            + "\nuid=" + UserIdentifier.getUserLicenseId()
            + "\nlicense=" + Base64.getEncoder().encodeToString(_license.getContent()) + "\n";
        return request.getBytes(StandardCharsets.UTF_8);
    }

    public void save(File file) throws IOException
    {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(file.toPath(), toBytes());
    }
}
