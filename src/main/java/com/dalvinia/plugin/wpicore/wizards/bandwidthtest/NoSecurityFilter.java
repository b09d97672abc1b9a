/*
 * Transaction filter that passes only plain, non-SSL transactions.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/** Passes transactions sent without SSL. **/
class NoSecurityFilter implements TransactionFilter
{
    /**
     * The filter keeps no state, so one shared instance serves every caller.
     */
    static final NoSecurityFilter INSTANCE = new NoSecurityFilter();

    @Override
    public boolean select(HttpTransaction txn)
    {
        return !txn.isSecure();
    }
}
