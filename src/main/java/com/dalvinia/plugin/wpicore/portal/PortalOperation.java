/*
 * Callback for one portal call: the caller supplies the client and receives the result of type R,
 * and any exception propagates to the caller.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

/**
 * One call to the portal, run by AccountActionDialog.runPortalOperation under a progress dialog.
 */
public interface PortalOperation<R>
{
    R runPortalOperation(PortalServiceDatabase db) throws Exception;
}
