/*
 * Runs as a background Eclipse job that prepares a field structure for display in a field viewer.
 * `run` first builds the structure. It then walks every root element and its descendants, asking
 * each for column text and colours for every shown column, and finally hands the structure and the
 * stored selection back to the viewer through `inputBuildCompleted`. Progress is split into three
 * equal slices of the structure's estimated work size. Cancellation is checked between phases and
 * during the walk, and runtime exceptions are logged and rethrown.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;

/**
 * The three fields are set once in the constructor and only read afterwards, so one builder serves
 * one build of one structure.
 */
public class FieldViewerInputBuilder extends Job
   {
      // -------------------------------------------------------------------------------
      // Object members
      // -------------------------------------------------------------------------------
      private FieldViewer _viewer;
      /**
       * Not used during the build; it is passed back unchanged to the viewer when the build
       * completes.
       */
      private StructuredSelection _viewer_selection;
      private FieldStructure _structure;

      // -------------------------------------------------------------------------------
      // Construction
      // -------------------------------------------------------------------------------
      public FieldViewerInputBuilder(FieldViewer viewer, StructuredSelection viewer_selection, FieldStructure structure)
      {
         // The job's name, shown in progress UI, is the same localized text used as the main task
         // name.
         super(TextFactory.getText("FieldViewerInputBuilder.parsing"));
         _viewer = viewer;
         _viewer_selection = viewer_selection;
         _structure = structure;
      }

      // -------------------------------------------------------------------------------
      // Job overrides
      // -------------------------------------------------------------------------------
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
         IStatus status = Status.OK_STATUS;

         try
         {
            // The total is three times the estimate so build, resolve and update each get one
            // third; for an estimate of 100 the monitor has 300 units and each child claims 100.
            int work_size = _structure.estimateWorkSize();
            SubMonitor submonitor = SubMonitor.convert(monitor, TextFactory.getText("FieldViewerInputBuilder.parsing"), 3 * work_size); // set up to allocate work
            // evenly

            IProgressMonitor buildchild = submonitor.newChild(work_size);
            // The build child gets its own task of `work_size` units so the structure can report
            // progress against it.
            buildchild.beginTask("", work_size);    // create elements in a nested task
            _structure.build(buildchild);
            // The outer monitor is checked because a canceled build may stop early, and an
            // unfinished structure must not be resolved or handed to the viewer.
            if (monitor.isCanceled())
            { return Status.CANCEL_STATUS; }

            // Flags 0 lets the child's own `beginTask` name (the analyzing text from
            // `resolveFields`) show, where the plain `newChild` overload suppresses it.
            resolveFields(_structure, submonitor.newChild(work_size, 0));    // call out-of-line method as it is recursive

            if (monitor.isCanceled())
            { return Status.CANCEL_STATUS; }

            // The final third is claimed with an UNKNOWN amount because the viewer's update has no
            // counted steps.
            submonitor.newChild(work_size).beginTask(TextFactory.getText("FieldViewerInputBuilder.updating"), SubMonitor.UNKNOWN);

            // The viewer receives the built structure, the original selection and this job itself.
            _viewer.inputBuildCompleted(_structure, _viewer_selection, this);

            submonitor.done();
            monitor.done();
         }
         catch (RuntimeException e)
         {
            // Logged and then rethrown, so the job framework still sees the failure instead of an
            // OK status.
            Debug.log.out("FieldViewerInputBuilder - ", e);
            throw e;
         }

         // Only reached on success, so this is always OK; canceled paths have already returned.
         return status;
      }

      private void resolveFields(FieldStructure structure, IProgressMonitor monitor)
      {
         FieldElement[] roots = structure.getRoots();

         // `resolveFieldsForElement` reports one unit per element visited, so the task total is
         // the sum of the roots' field counts; roots with counts 3 and 5 give 8 units.
         int work = 0;
         for (FieldElement fe : roots)
         {
            work += fe.getFieldCount();
         }

         monitor.beginTask(TextFactory.getText("FieldViewerInputBuilder.analyzing"), work);

         for (FieldElement element : roots)
         {
            // Checked between roots; a canceled walk returns without calling `done`, and `run`
            // then sees the cancel and returns `CANCEL_STATUS`.
            if (monitor.isCanceled())
            { return; }

            resolveFieldsForElement(element, monitor);
         }

         monitor.done();
      }

      /**
       * Depth-first and recursive: an element is resolved before any of its children.
       */
      private void resolveFieldsForElement(FieldElement element, IProgressMonitor monitor)
      {
         // now do labels for each column in case it has to setup data for the columns
         for (XViewerColumn column : _structure.getCustomizations().getColumnData().getColumns())
         {
            // Only visible columns are touched; the returned text and colours are discarded, and
            // the calls are made for whatever data the element sets up while computing them.
            if (column.isShow())
            {
               element.getColumnText(column.getId());
               element.getForeground();
               element.getBackground();
            }
         }

         // One unit per element, reported after its own columns and before its children.
         monitor.worked(1);

         for (FieldElement child : element.getChildren())
         {
            // Checked before each child so a deep subtree can be abandoned promptly.
            if (monitor.isCanceled())
            { return; }

            resolveFieldsForElement(child, monitor);
         }
      }
   };
