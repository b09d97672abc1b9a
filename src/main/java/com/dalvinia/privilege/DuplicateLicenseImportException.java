/*
 * Carries both the installed licence and the imported one that share a serial.
 */
package com.dalvinia.privilege;

/**
 * An imported licence has the serial of one already installed.
 */
public class DuplicateLicenseImportException extends LicenseException
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient: the licences are not serialized with the exception and are null in a deserialized
     * copy.
     */
    private final transient PrivilegeSet _existing;
    private final transient PrivilegeSet _replacement;

    public DuplicateLicenseImportException(PrivilegeSet existing, PrivilegeSet replacement)
    {
        // existing must not be null, since its serial goes into the message.
        super("A license with serial " + existing.getSerial() + " is already installed");
        _existing = existing;
        _replacement = replacement;
    }

    public PrivilegeSet getExistingPrivilegeSet()
    {
        return _existing;
    }

    public com.dalvinia.util.ByteArrayBuffer getReplacementLicenseContent()
    {
        // Wraps the replacement's content in a new buffer on every call.
        return new com.dalvinia.util.ByteArrayBuffer(_replacement.getContent());
    }

    public PrivilegeSet getReplacementPrivilegeSet()
    {
        return _replacement;
    }
}
