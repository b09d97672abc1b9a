package com.dalvinia.privilege;

/**
 * A way to reach the licence server.
 */
public interface LicenseActivationConnection
{
    /**
     * Sends a request and returns the server's answer: the activated (or deactivated) licence.
     * @param operation "activate" or "deactivate"
     * @throws ActivationException when the server can't be reached or refuses.
     */
    byte[] submit(String operation, byte[] request) throws ActivationException;
}
