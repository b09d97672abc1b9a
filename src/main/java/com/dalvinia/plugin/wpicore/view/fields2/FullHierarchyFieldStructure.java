/*
 * Builds a tree of field elements that mirrors the full field hierarchy for each selected field or
 * field element. `build` creates one root per selected item and recursively attaches child
 * elements, choosing which children a name-value field exposes from the viewer context.
 * `updateElements` applies field changes by rebuilding the children of the affected elements, then
 * refreshing or updating them in a tree viewer.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class FullHierarchyFieldStructure extends EmptyStructure
{
   // -------------------------------------------------------------------------------
   // Construction
   // -------------------------------------------------------------------------------
   public FullHierarchyFieldStructure(IStructuredSelection selection, HTTPTestCase testcase, FieldViewerCustomizeData customizations, FieldViewerContext context)
   {
      super(selection, testcase, customizations, context);
   }

   // -------------------------------------------------------------------------------
   // Object methods
   // -------------------------------------------------------------------------------
   @Override
   public void build(IProgressMonitor monitor)
   {
      ArrayList<FieldElement> element_list = new ArrayList<FieldElement>();

      Iterator<?> fields = _selection.iterator();
      while (fields.hasNext())
      {
         // A canceled build returns before `_roots` is assigned, leaving the previous roots in
         // place.
         if (monitor.isCanceled()) return;

         Object obj = fields.next();
         FieldFacade field = null;
         if (obj instanceof FieldFacade)
         {
            field = (FieldFacade) obj;
         }
         else if (obj instanceof FieldElement)
         {
            field = ((FieldElement) obj).getField();
         }

         addField(element_list, field);
         // One unit per selected item, matched to the work size the input builder reserves for
         // this step.
         monitor.worked(1);
      }

      _roots = element_list.toArray(new FieldElement[element_list.size()]);
   }

   protected void addField(ArrayList<FieldElement> element_list, FieldFacade field)
   {
      // Root elements have a null parent element.
      FieldElement element = new FieldElement(this, null, field);
      addChildren(element);
      element_list.add(element);
   }

   protected void addChildren(FieldElement element)
   {
      FieldFacade field = element.getField();

      Collection<? extends FieldFacade> children;
      // For name-value fields the context chooses between all children and only the natural ones.
      if (field instanceof NameValueFieldFacade)
      {
         if (getContext().isShowNvpChildrenInTree()) 
         {
            children = field.getChildren();
         }
         else
         {
            children = ((NameValueFieldFacade)field).getNaturalChildren();
         }
      }
      else
      {
         children = field.getChildren();
      }

      // Null children means a leaf.
      if (children != null)
      {
         for (FieldFacade child : children)
         {
            FieldElement child_element = new FieldElement(this, element, child);
            // Each child's subtree is built before it is attached, so the recursion is
            // depth-first.
            addChildren(child_element);
            element.addChild(child_element);
         }
      }
   }

   @Override
   public void updateElements(Collection<FieldChange> changes, TreeViewer viewer)
   {
      List<FieldElement> refreshes = new ArrayList<FieldElement>();
      List<FieldElement> updates = new ArrayList<FieldElement>();

      for (FieldChange change : changes)
      {
         FieldFacade field = change.getField();
         FieldFacade parent = field.getParent();

         // A change inside a name-value field is redirected to that parent, so the whole pair is
         // rebuilt.
         if (parent instanceof NameValueFieldFacade)
         {
            field = parent;
         }

         FieldElement element = findElement(field);
         // Changes for fields that have no element in this tree are skipped.
         if (element == null) continue;

         // Children are discarded and rebuilt from the field's current state.
         element.clear();
         addChildren(element);

         // Structural changes need a full refresh of the subtree; others need only a label update.
         if (change.isStructural())
         {
            refreshes.add(element);
         }
         else
         {
            updates.add(element);
         }
      }

      for (FieldElement element : refreshes)
      {
         // A refreshed element is removed from the updates so the label pass does not touch it
         // again; refresh with `true` already updates labels.
         updates.remove(element);
         viewer.refresh(element, true);
      }

      viewer.update(updates.toArray(), null);
    }
}
