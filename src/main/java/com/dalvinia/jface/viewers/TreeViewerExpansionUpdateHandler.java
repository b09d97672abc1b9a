/*
 * Refreshes tree viewer rows when their elements are expanded or collapsed. Callers register
 * PropertyChangeSupplier objects per viewer. The first registration for a viewer creates one
 * ITreeViewerListener and stores it in LISTENER_MAP, and later registrations are appended to that
 * listener's supplier array. On each expand or collapse event the listener asks every supplier
 * which properties change, merges the answers and posts one viewer update to the display thread.
 * Unregistering the sole remaining supplier detaches the listener and drops the map entry.
 */
package com.dalvinia.jface.viewers;

import com.webperfcenter.util.ArrayUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Schedules updates of tree element properties when the elements are expanded or collapsed.
 */
public abstract class TreeViewerExpansionUpdateHandler
{
   public static void registerExpansionProperty(AbstractTreeViewer tree,
                                                PropertyChangeSupplier supplier)
   {
      // Null is rejected here because handleEvent calls every stored supplier without a null
      // check.
      if(supplier == null)
         throw new NullPointerException("supplier");
      // One listener per viewer: a later registration for the same viewer reuses it instead of
      // adding another tree listener, so each event is handled once.
      TreeExpansionUpdateListener listener = LISTENER_MAP.get(tree);
      if(listener == null)
      {
         listener = new TreeExpansionUpdateListener(supplier);
         tree.addTreeListener(listener);
         LISTENER_MAP.put(tree, listener);
      }
      else
         listener.addSupplier(supplier);
   }


   public static void unregisterExpansionProperty(AbstractTreeViewer tree,
                                                  PropertyChangeSupplier supplier)
   {
      TreeExpansionUpdateListener listener = LISTENER_MAP.get(tree);
      if(listener == null)
         return;
      // This is an identity check. When the given supplier is the sole entry, the whole listener
      // is detached from the viewer; otherwise only the supplier array changes.
      if(listener.isOnlySupplier(supplier))
      {
         LISTENER_MAP.remove(tree);
         tree.removeTreeListener(listener);
      }
      else
         listener.removeSupplier(supplier);
   }


   /**
    * Returns a tri-state value: the item's expanded flag for tree cells, or null when the cell's
    * widget is not a TreeItem.
    */
   public static Boolean isRowExpanded(ViewerCell cell)
   {
      Widget item = cell.getItem();
      if(item instanceof TreeItem)
         return ((TreeItem) item).getExpanded();
      return null;
   }

   private static class TreeExpansionUpdateListener implements ITreeViewerListener
   {
      private PropertyChangeSupplier[] _suppliers;

      public TreeExpansionUpdateListener(PropertyChangeSupplier supplier)
      {
         _suppliers = new PropertyChangeSupplier[] {supplier};
      }


      public void treeCollapsed(final TreeExpansionEvent event)
      {
         handleEvent(event, false);
      }


      public void treeExpanded(final TreeExpansionEvent event)
      {
         handleEvent(event, true);
      }


      /**
       * Merges the property sets from all suppliers. A null answer from any supplier
       * short-circuits to a whole-row update, and the remaining suppliers are not asked. Example:
       * suppliers returning {"a"} and {"a","b"} yield one update for a and b, while two empty sets
       * schedule no update at all.
       */
      private void handleEvent(final TreeExpansionEvent event, boolean expanded)
      {
         Set<String> collected_props = new HashSet<String>();
         Object element = event.getElement();
         for(PropertyChangeSupplier supplier : _suppliers)
         {
            Set<String> changed = supplier.getPropertiesToChange(element, expanded);
            if(changed == null)
            {
               schedulePropertyUpdate(event, null);
               return;
            }
            collected_props.addAll(changed);
         }

         if(!collected_props.isEmpty())
         {
            schedulePropertyUpdate(event, collected_props.toArray(new String[collected_props
               .size()]));
         }
      }


      private void schedulePropertyUpdate(final TreeExpansionEvent event,
                                          final String[] props)
      {
         // Posting with asyncExec runs the update on the UI thread after the expansion event has
         // been handled. Null properties tell the viewer the changed properties are unknown, so
         // the whole row is refreshed.
         event.getTreeViewer().getControl().getDisplay().asyncExec(new Runnable()
         {
            public void run()
            {
               event.getTreeViewer().update(event.getElement(), props);
            }
         });
      }


      void addSupplier(PropertyChangeSupplier supplier)
      {
         _suppliers = ArrayUtils.addTo(_suppliers, supplier);
      }


      void removeSupplier(PropertyChangeSupplier supplier)
      {
         _suppliers = ArrayUtils.removeFrom(_suppliers, supplier);
      }


      boolean isOnlySupplier(PropertyChangeSupplier supplier)
      {
         return _suppliers.length == 1 && _suppliers[0] == supplier;
      }

   }

   public interface ElementExpansionListener
   {
      boolean isPropertyChanged(Object element, boolean expanded);
   }

   public interface PropertyChangeSupplier
   {
      /**
       * @return Set of properties to be updated, or <code>null</code> if the complete row should be
       *         updated.
       */
      Set<String> getPropertiesToChange(Object element, boolean expanded);
   }

   public static class FixedPropertyChangeSupplier implements PropertyChangeSupplier
   {
      private final Set<String> _properties;

      public FixedPropertyChangeSupplier(String property)
      {
         _properties = Collections.singleton(property);
      }


      /**
       * Returns the same one-element set for every element and both directions, so every expand or
       * collapse refreshes that property.
       */
      public Set<String> getPropertiesToChange(Object obj, boolean expanded)
      {
         return _properties;
      }
   }

   public static class PropertyChangeTester implements PropertyChangeSupplier
   {
      private final ElementExpansionListener _expansion_listener;
      private final Set<String> _changed_properties;

      public PropertyChangeTester(ElementExpansionListener listener, String property)
      {
         Assert.isNotNull(listener);
         _expansion_listener = listener;
         _changed_properties = Collections.singleton(property);
      }


      /**
       * The listener is asked on each event. When nothing changed, an empty set rather than null
       * is returned, so handleEvent adds nothing and does not force a whole-row refresh.
       */
      public Set<String> getPropertiesToChange(Object obj, boolean expanded)
      {
         if(_expansion_listener.isPropertyChanged(obj, expanded))
            return _changed_properties;
         return Collections.emptySet();
      }
   }

   /**
    * Weak keys let a viewer and its listener entry be garbage-collected once nothing else refers
    * to the viewer.
    */
   private static final WeakHashMap<AbstractTreeViewer, TreeExpansionUpdateListener> LISTENER_MAP =
      new WeakHashMap<AbstractTreeViewer, TreeExpansionUpdateListener>();

}
