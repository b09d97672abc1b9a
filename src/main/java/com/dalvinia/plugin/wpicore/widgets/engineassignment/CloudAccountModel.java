/*
 * The model behind the cloud account table: the account usages, listeners told when the account
 * list changes, a reload, and the spreading of extra engines over the enabled accounts.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import java.util.Collection;

/** The cloud accounts (one per datacenter) offered for a test, with their engine counts. */
public interface CloudAccountModel
{
   void addModelListener(CloudAccountModelListener listener);

   void removeModelListener(CloudAccountModelListener listener);

   /**
    * The usages are the table rows that the name and count columns and the check listener read and
    * change.
    */
   Collection<CloudAccountUsage> getAccountUsage();

   /** Reads the configured accounts again */
   void reloadAccounts();

   /**
    * Spreads <i>increase</i> engines over the enabled accounts, adding each changed account to
    * <i>changed</i>.
    *
    * @return the part of <i>increase</i> that could not be assigned
    */
   int increaseEngineCount(int increase, Collection<? super CloudAccountUsage> changed);
}
