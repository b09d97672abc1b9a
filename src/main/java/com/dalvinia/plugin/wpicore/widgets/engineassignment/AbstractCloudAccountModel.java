package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Assert;

public abstract class AbstractCloudAccountModel
   implements CloudAccountModel
{
   @Override
   abstract public void reloadAccounts();

   @Override
   public void addModelListener(CloudAccountModelListener listener)
   {
      // Null listeners are rejected here.
      Assert.isNotNull(listener);
      _listeners = ArrayUtils.addTo(_listeners, listener);
   }

   @Override
   public void removeModelListener(CloudAccountModelListener listener)
   {
      _listeners = ArrayUtils.removeFrom(_listeners, listener);
   }

   /**
    * Returns a collection of the enabled accounts
    */
   private ArrayList<CloudAccountUsage> createListOfEnabledAccounts()
   {
      ArrayList<CloudAccountUsage> enabled = new ArrayList<CloudAccountUsage>();
      for (CloudAccountUsage usage : getAccountUsage())
      {
         if (usage.getEnabled())
         {
            enabled.add(usage);
         }
      }
      return enabled;
   }

   /**
    * Increases the engine count of the enabled cloud accounts, so that the total amount of engines increases by
    * <i>increase</i>. Visited accounts are added to <i>changed</i>.
    *
    * @return the part of <i>increase</i> that could not be assigned
    */
   @Override
   public int increaseEngineCount(int increase, Collection<? super CloudAccountUsage> changed)
   {
      // A negative increase removes engines. Zero changes nothing, and with no enabled account the
      // whole amount is returned unassigned.
      if (increase == 0)
      {
         return 0;
      }

      List<CloudAccountUsage> enabled = createListOfEnabledAccounts();
      if (enabled.isEmpty())
      {
         return increase;
      }

      Comparator<CloudAccountUsage> sortorder = new Comparator<CloudAccountUsage>()
      {
         @Override
         public int compare(CloudAccountUsage o1, CloudAccountUsage o2)
         {
            int c1 = o1.getEngineCount();
            int c2 = o2.getEngineCount();
            return c1 - c2;
         }
      };
      // Adding engines starts from the accounts with the fewest, and removing starts from the
      // accounts with the most.
      if (increase < 0)
      {
         sortorder = Collections.reverseOrder(sortorder);
      }
      Collections.sort(enabled, sortorder);

      // iterate through the enabled accounts and increase their engine count so that the 'cheapest' engines are preferred
      int prev_account_engine_count = 0;
      ListIterator<CloudAccountUsage> li = enabled.listIterator();
      while (li.hasNext())
      {
         CloudAccountUsage nextaccount = li.next();
         // After next(), previousIndex() is the index of nextaccount, so this view holds only the
         // accounts before it.
         List<CloudAccountUsage> prevaccounts = enabled.subList(0, li.previousIndex());
         if (!prevaccounts.isEmpty())
         {
            // Should we even out the number of engines between the previous one and this one?
            int delta = nextaccount.getEngineCount() - prev_account_engine_count; // how many more/fewer engines does this one have
            int even_change = delta * prevaccounts.size(); // how many changes to make the rest have this same count

            // would distributing an even change to all of the previous accounts overflow?
            boolean even_would_overflow = (increase - even_change < 0) != (increase < 0);
            if (even_would_overflow)
            {
               // No - just distribute the increase as evenly as possible across the previous accounts
               return spreadEnginesWithRemainder(increase, prevaccounts);
            } else
            {
               // Yes - evenly distribute the change and move on to the next highest one
               int remainder = spreadEnginesEvenly(even_change, prevaccounts);
               // even_change is delta times the list size, so it divides exactly. Counts move only
               // to the next account's count, which is never below zero, so nothing is clamped.
               assert remainder == 0;
               increase -= even_change;
            }
         }
         prev_account_engine_count = nextaccount.getEngineCount();
         changed.add(nextaccount);
      }

      // there is some capacity remaining - distribute among all accounts
      return spreadEnginesWithRemainder(increase, enabled);
   }

   /**
    * Attempts to distribute <i>increase</i> engines among the cloud accounts by changing the engine count of all accounts by the
    * same amount. Engine counts never drop below zero.
    *
    * @return <i>increase</i> minus the total number of engines that were added to <i>usages</i>, or <i>increase</i> if
    *         <i>usages</i> is empty
    */
   private static int spreadEnginesEvenly(int increase, List<CloudAccountUsage> usages)
   {
      if (usages.isEmpty())
      {
         return increase;
      }

      // Integer division truncates toward zero. 7 over 3 accounts gives 2 each and returns 1, and
      // -7 gives -2 each and returns -1. A count clamped at zero leaves the unremoved part in the
      // result.
      int increase_per_account = increase / usages.size();
      for (CloudAccountUsage usage : usages)
      {
         int oldcount = usage.getEngineCount();
         int updated = Math.max(oldcount + increase_per_account, 0);
         usage.setEngineCount(updated);
         increase -= updated - oldcount;
      }
      return increase;
   }

   /**
    * Assigns <i>increase</i> engines as evenly as possible across the accounts, then hands out the remainder one engine at a
    * time in list order. When removing engines, accounts that already have none are skipped.
    * <p/>
    * If usages is empty, this method does nothing and returns <i>increase</i>
    *
    * @return the part of <i>increase</i> that could not be assigned
    */
   private static int spreadEnginesWithRemainder(int increase, List<CloudAccountUsage> usages)
   {
      increase = spreadEnginesEvenly(increase, usages);
      // The sign is taken once. Steps of one toward zero can never flip it.
      int act_increase = increase < 0 ? -1 : 1;
      // This copy lets exhausted accounts be removed without touching the caller's list, which may
      // be a subList view.
      usages = new ArrayList<CloudAccountUsage>(usages);
      Iterator<CloudAccountUsage> it = usages.iterator();

      // distribute the unused engines
      while (increase != 0)
      {
         if (!it.hasNext())
         {
            // This point is reached only when removing engines and every account is already at
            // zero.
            if (usages.isEmpty())
            {
               return increase;
            }
            it = usages.iterator();
         }

         CloudAccountUsage usage = it.next();
         int oldcount = usage.getEngineCount();

         // do not attempt to remove engines if already at 0 (account will not be modified)
         if (increase < 0 && oldcount == 0)
         {
            it.remove();
            continue;
         }

         usage.setEngineCount(oldcount + act_increase);
         increase -= act_increase;
      }
      return increase;
   }

   protected void fireAccountsChanged()
   {
      // A throwing listener is logged so the remaining listeners are still notified.
      for (CloudAccountModelListener listener : _listeners)
      {
         try
         {
            listener.accountListChanged(this);
         } catch (RuntimeException re)
         {
            Debug.log.out("AbstractCloudAccountModel.fireAccountsChanged()-", re);
         }
      }
   }

   private CloudAccountModelListener[] _listeners = new CloudAccountModelListener[0];

}
