/*
 * Contract for keeping installed licences keyed by their serial: lookup, install, removal and
 * building the offline activation request; PrivilegeManager implements it, and importPrivilegeSet
 * accepts any implementation.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

import java.util.Collection;

/**
 * Keeps the installed licences.
 */
public interface IPrivilegeManager
{
    Collection<PrivilegeSet> getPrivilegeSets();

    PrivilegeSet getPrivilegeSet(String serial);

    /** Installs a licence, replacing one with the same serial. */
    PrivilegeSet replacePrivilegeSet(ByteArrayBuffer license) throws LicenseException;

    void destroyPrivilegeSet(String serial);

    /** The request a licence server answers to activate this licence offline. */
    ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException;
}
