/*
 * Shows a data source's decoded text read-only in a source viewer, with annotations marking the
 * regions already replaced by other sources, and offers toolbar actions to add, edit or remove
 * replacements on the selected text. setSource decodes the source through RegionReader, keeps the
 * resulting assignments in _annotations and copies them into the viewer's annotation model;
 * removeAnnotations and AnnotationSynchronizer later update both together. Each action reads the
 * viewer selection, finds the assignments overlapping it, builds a new source with replaceRegion,
 * stores it in _current_source, updates the annotations and fires a change event. A post-selection
 * listener calls refreshActions so that action enablement follows the selection.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.content.SourceViewerProxy;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.IndependantConstantRegion;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.SimpleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.FindReplaceAction;

/**
 * Displays decoded text content representing a <code>RegionReplacerDataSource</code>
 * and allows the user to edit sub-regions of the text by substituting the region in
 * question with the results of a data source edited in a <code>DatasourceEditDialog</code>.
 */
public class ReplacedTextDatasourceEditor extends DatasourceEditor {
   /**
    * Builds the body composite with the toolbar above the viewer. The order matters: _edit_sources
    * gets ID_EDIT before it is added, so the find action can later be inserted in front of it.
    * That action is created only after the viewer exists, because it needs the viewer's
    * find/replace target. The closing refreshActions(null) disables add, edit and remove until a
    * text selection arrives.
    */
   public ReplacedTextDatasourceEditor (DatasourceEditorInitializationContext init_context, Composite parent) {
      super(init_context, parent);
      _body = new Composite(parent, SWT.NONE);
      _body.setLayout(new org.eclipse.swt.layout.GridLayout());

      ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
   	   WPImageCache images = WPImageCache.getInstance();
   	   _edit_sources.setId(ID_EDIT);
         _edit_sources.setImageDescriptor(images.getImageDescriptor("edit.gif"));
         toolbar.add(_edit_sources);

         _add_sources.setImageDescriptor(images.getImageDescriptor("add_button.gif"));
         toolbar.add(_add_sources);

         _remove_sources.setImageDescriptor(images.getImageDescriptor("delete_button.gif"));
         toolbar.add(_remove_sources);

         // The toolbar is aligned to the end of the row and takes no extra space, while the viewer
         // below grabs all remaining space.
         toolbar.createControl(_body).setLayoutData(new org.eclipse.swt.layout.GridData(SWT.END, org.eclipse.swt.SWT.FILL, false, false));

      // initViewer must run right after the proxy is created, before the find action asks
      // getViewer() for its find/replace target.
      _viewer = SourceViewerProxy.createProxy(_body, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL, DATASOURCE_INSERTION_ANNOTATION_TYPE, DATASOURCE_REGION_ANNOTATION_TYPE);
      initViewer();
      _viewer.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));

      _find_action = new org.eclipse.ui.texteditor.FindReplaceAction(TextFactory.getDefaultFactory().getUnifiedBundle(), "ReplacedTextDatasourceEditor.Find.", parent.getShell(), _viewer.getViewer().getFindReplaceTarget());
      _find_action.setImageDescriptor(images.getImageDescriptor("find.gif"));
      // insertBefore relies on the id set on _edit_sources, so Find ends up as the first tool
      // item; update(false) then makes the inserted item visible.
      toolbar.insertBefore(ID_EDIT, _find_action);
      toolbar.update(false);

      hookActionListeners();
      refreshActions(null);
   }

   /**
    * Registers a drawing strategy under the key "TextInsertion" and maps the insertion annotation
    * type to it, so insertion annotations are painted by DataSourceInsertionPainter while region
    * annotations use the painter's defaults. The viewer starts on an empty, non-editable document.
    */
   private void initViewer () {
	   org.eclipse.jface.text.source.AnnotationPainter painter = _viewer.getPainter();

	   painter.addDrawingStrategy("TextInsertion", new DataSourceInsertionPainter());
	   painter.addAnnotationType(DATASOURCE_INSERTION_ANNOTATION_TYPE, "TextInsertion");

	   org.eclipse.jface.text.source.ISourceViewer sourceviewer = _viewer.getViewer();
	   sourceviewer.setAnnotationHover(new org.eclipse.jface.text.source.DefaultAnnotationHover());

	   sourceviewer.setEditable(false);
	   _viewer.setDocument("");
   }

   /**
    * Only inserting before or after an overlapped replacement is offered when adding. A new
    * EnumSet is built on every call, which matters because canAddInto narrows the returned set in
    * place.
    */
   static EnumSet<DataSourceReplacementConflictHandler> getConflictHandlersOnAdd () {
      return EnumSet.of(DataSourceReplacementConflictHandler.INSERT_BEFORE, DataSourceReplacementConflictHandler.INSERT_AFTER);
   }

   /**
    * A null selection or a read-only context leaves result null, which disables all three actions.
    * Remove needs at least one overlapping assignment, edit is decided by canEdit, and add by
    * canAddInto, which also allows a selection that overlaps nothing.
    */
   void refreshActions (org.eclipse.jface.text.ITextSelection selection) {
	   // When result == null, that's a flag to disable all actions.
	   List<com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment> result = null;
      if (selection != null && !_init_context._read_only) {
         result = getAffectedAnnotations(selection);
      }

      _remove_sources.setEnabled(result != null && !result.isEmpty());
      _edit_sources.setEnabled(result != null && canEdit(selection, result));
      _add_sources.setEnabled(result != null && canAddInto(selection, result));
   }

   /**
    * A single overlapping assignment is always editable, even if the selection covers only part of
    * it. For several, the selection must start and end exactly on their outer bounds: with
    * assignments at [10,15) and [15,20), a selection at offset 10 of length 10 passes (10 == 10
    * and 20 == 20), while one at offset 12 of length 8 fails.
    */
   boolean canEdit (org.eclipse.jface.text.ITextSelection selection, List<com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment> affcted_annotations) {
      switch (affcted_annotations.size()) {
      case 0:
         return false;

      case 1:
         return true;

      default:
         // We must span the entire region included in the text selection evenly.  If we
         // span partially into another region, we have a conflict that we can't resolve.
         return
            affcted_annotations.get(0).getOffset() == selection.getOffset() &&
            affcted_annotations.get(affcted_annotations.size() - 1).getEnd() == selection.getOffset() + selection.getLength();
      }
   }

   /**
    * With no overlap the add is plain. Otherwise a conflict exception describing the selection and
    * the overlapped assignments is handed to refineValidHandlers, which narrows the before/after
    * handler set, and adding stays enabled only if some handler remains.
    */
   private static boolean canAddInto (org.eclipse.jface.text.ITextSelection selection, List<com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment> affectedannotations) {
      if (affectedannotations.isEmpty())
         return true;

      EnumSet<DataSourceReplacementConflictHandler> handlers = getConflictHandlersOnAdd();
      DataSourceConflictResolutionPrompt.refineValidHandlers(new DataSourceReplacementConflictRegionException(null, new SimpleRegion(selection.getOffset(), selection.getLength()), affectedannotations), handlers);
      return !handlers.isEmpty();
   }

   /**
    * The listener is attached only when the viewer provides post-selection events; otherwise
    * enablement stays as set in the constructor. A selection that is not a text selection is
    * passed on as null and so disables the actions.
    */
   private void hookActionListeners () {
	   org.eclipse.jface.text.source.ISourceViewer viewer = _viewer.getViewer();

      if (viewer instanceof org.eclipse.jface.viewers.IPostSelectionProvider) {
         ((org.eclipse.jface.viewers.IPostSelectionProvider)viewer).addPostSelectionChangedListener(new org.eclipse.jface.viewers.ISelectionChangedListener () {
            @Override
            public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
               org.eclipse.jface.viewers.ISelection selection = event.getSelection();
               org.eclipse.jface.text.ITextSelection textselect = null;
               if (selection instanceof org.eclipse.jface.text.ITextSelection)
                  textselect = (org.eclipse.jface.text.ITextSelection)selection;
               refreshActions(textselect);
            }
         });
      }
   }

   /**
    * Returns early when the same source instance is set again, so existing annotations are not
    * rebuilt. A region-replacer source is decoded together with its replacement annotations; any
    * other source is decoded as plain text with no annotations. In both branches the charset comes
    * from the FixedValueSource itself when it is one, otherwise from the selection context.
    */
   @Override
   public void setSource (DatasourceEditorSelectionContext selection) {
      DataSource source = selection.getSource();
      if (source == _current_source)
         return;

      _name = selection.getName();
      if (source instanceof IConstantRegionReplacerDataSource) {
         IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)source;
         ConstantDataSource basesource = replacer.getBaseSource();
         if (basesource instanceof FixedValueSource)
            _charset = ((FixedValueSource)basesource).getCharsetName();
         else
            _charset = selection.getTextCharsetName();
         com.dalvinia.plugin.wpicore.editors.transaction.RegionReader reader = new com.dalvinia.plugin.wpicore.editors.transaction.RegionReader(_name, replacer, _charset);
         reader.decode();
         _annotations = reader.getAnnotations();

         // Annotations go into the new model before setDocument, so the viewer shows them together
         // with the new text.
         org.eclipse.jface.text.source.IAnnotationModel annotationmodel = _viewer.createAnnotationModel();
         addAnnotations(annotationmodel);
         _viewer.setDocument(reader.getDecodedContent().toString(), annotationmodel);

         _current_source = replacer;
      } else {
         ConstantDataSource datasource = selection.getTextSource();
         if (datasource instanceof FixedValueSource)
            _charset = ((FixedValueSource)datasource).getCharsetName();
         else
            _charset = selection.getTextCharsetName();
         com.dalvinia.plugin.wpicore.editors.transaction.RegionReader reader = new com.dalvinia.plugin.wpicore.editors.transaction.RegionReader(_name, datasource, _charset);
         reader.decode();

         _viewer.setDocument(reader.getDecodedContent().toString());

         // A new empty list replaces the previous source's assignments, so no stale annotations
         // remain for plain text.
         _annotations = new LinkedList<AnnotationAssignment>();
         _current_source = datasource;
      }

      // Actions are disabled until the next selection event, and the find action is refreshed for
      // the new document.
      refreshActions(null);
      _find_action.update();
   }

   @Override
   public DataSource getSource() {
      // The field is typed as PartitionableDataSource, so a cast is needed to return it as a
      // DataSource.
      return (DataSource)_current_source;
   }

   void addAnnotations (org.eclipse.jface.text.source.IAnnotationModel model) {
      for (AnnotationAssignment aa: _annotations)
         model.addAnnotation(aa.getAnnotation(), aa.getPosition());
   }

   List<AnnotationAssignment> getAffectedAnnotations () {
      return getAffectedAnnotations(_viewer.getSelection());
   }

   /**
    * Assignments overlapping the selection, as reported by Coordinates1D.findConflicts over
    * _annotations; a null selection yields an empty list.
    */
   List<AnnotationAssignment> getAffectedAnnotations (org.eclipse.jface.text.ITextSelection textselect) {
      if (textselect == null) {
         return Collections.emptyList();
      }

      return Coordinates1D.findConflicts(textselect.getOffset(), textselect.getLength(), _annotations).getConflicts();
   }

   @Override
   public Control getControl () {
      return _body;
   }

   /**
    * Removes each assignment's annotation from the viewer's model, then clears the given list.
    * When the argument is a subList view, as in AnnotationSynchronizer.update, clearing it also
    * removes those entries from the backing list.
    */
   void removeAnnotations (List<AnnotationAssignment> annotations) {
	   org.eclipse.jface.text.source.IAnnotationModel model = _viewer.getViewer().getAnnotationModel();
      for (AnnotationAssignment aa: annotations)
         model.removeAnnotation(aa.getAnnotation());
      annotations.clear();
   }

   /**
    * Assignments for the current document, replaced wholesale by setSource and kept in step with
    * the viewer's annotation model.
    */
   List<AnnotationAssignment> _annotations = new LinkedList<AnnotationAssignment>();
   /**
    * Starts as an empty fixed-value source so getSource and the actions have a non-null source
    * before setSource runs.
    */
   PartitionableDataSource _current_source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
   /**
    * Charset used both to decode the text and, in the add action, to map a text selection to byte
    * offsets.
    */
   String _charset;
   String _name;
   final SourceViewerProxy _viewer;
   /**
    * Annotation type ids passed to the viewer proxy; only the insertion type is bound to the
    * custom painter in initViewer.
    */
   public static final String DATASOURCE_REGION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.region";
   public static final String DATASOURCE_INSERTION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.insertion";

   /**
    * After replaceRegion has produced a new _current_source, reconciles the assignments that
    * overlapped the edit with the replacements the new source reports inside the edited byte
    * region. It must be built after _current_source is updated, because the constructor queries
    * the new source. The expected text offset and length place the annotation for a newly inserted
    * replacement.
    */
   class AnnotationSynchronizer {
      public AnnotationSynchronizer (int expected_text_offset, int expected_text_length, IRegion binaryposition, List<AnnotationAssignment> assignments) {
         _expected_text_offset = expected_text_offset;
         _expected_text_length = expected_text_length;
         _expected_replacement_region = binaryposition;
         _affected_assignments = assignments;

         if (_current_source instanceof IConstantRegionReplacerDataSource)
            _new_replacements = ((IConstantRegionReplacerDataSource)_current_source).getConflicts(_expected_replacement_region.getOffset(), _expected_replacement_region.getLength()).getConflicts();
         else
            _new_replacements = Collections.emptyList();
      }

      /**
       * Walks the assignments and the new replacements side by side. An equal pair is kept. If the
       * expected replacement still appears further on, the found one is new, so it is inserted and
       * the assignment is compared again. Otherwise the assignment's replacement is gone and it is
       * deleted. Example: assignments [A,B] and replacements [A,N,B]: A matches, B meets N and B
       * lies ahead, so N is inserted before B, then B matches B.
       */
      public void update () {
         _replacement_iterator = _new_replacements.listIterator();
         _assignment_updates = _affected_assignments.listIterator();

         while (_assignment_updates.hasNext()) {
            // Once replacements run out, the remaining assignments starting at nextIndex() are
            // removed through a subList view, which drops them from _affected_assignments too.
            if (!_replacement_iterator.hasNext()) {
               // Everything else in the range is deleted from the text
               removeAnnotations(_affected_assignments.subList(_assignment_updates.nextIndex(), _affected_assignments.size()));
               return;
            }

            AnnotationAssignment aa = _assignment_updates.next();
            RegionReplacerDataSource.Replacement expected = aa.getReplacementRegion();
            RegionReplacerDataSource.Replacement found = _replacement_iterator.next();

            if (expected.equals(found)) {
               // In sync
            } else if (isReplacementAhead(expected)) {
               // Expected an insertion at this location, either before or after an existing replacement.
               _assignment_updates.previous();
               foundInsertion(found);
            } else {
               // Assume data was deleted and went ahead to the next replacement
               _replacement_iterator.previous();
               foundDeletion(aa);
            }
         }

         // Replacements left after all assignments are insertions; with no affected assignments,
         // as in a plain add, this is the only path taken.
         while (_replacement_iterator.hasNext())
            foundInsertion(_replacement_iterator.next());
      }

      /**
       * Only a replacement that exactly covers the byte region just replaced gets a new
       * assignment, placed at the expected text position; any other unmatched replacement is only
       * logged and gets no annotation.
       */
      private void foundInsertion (RegionReplacerDataSource.Replacement found) {
         if (found.getOffset() == _expected_replacement_region.getOffset() && found.getLength() == _expected_replacement_region.getLength()) {
            // Found the new source region they just inserted, insert an assignment for it.
            com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment insertion = new AnnotationAssignment(found, _expected_text_offset, _expected_text_length);
            _assignment_updates.add(insertion);
            _viewer.getViewer().getAnnotationModel().addAnnotation(insertion.getAnnotation(), insertion.getPosition());
         } else
            Debug.log.out("ReplacedTextDatasourceEditor - expected replacement at " + _expected_replacement_region + ", but found " + found);
      }

      /**
       * remove() deletes the element last returned by next(), which is aa, because the step back
       * was made on the other iterator.
       */
      private void foundDeletion (AnnotationAssignment aa) {
         // We had an expected region, but the text was deleted and we jumped ahead to the
         // first replacement that follows the deletion.
         _viewer.getViewer().getAnnotationModel().removeAnnotation(aa.getAnnotation());
         _assignment_updates.remove();
      }

      /**
       * Searches only the replacements after the one just taken, using Replacement equality.
       */
      private boolean isReplacementAhead (RegionReplacerDataSource.Replacement ahead) {
         return _new_replacements.subList(_replacement_iterator.nextIndex(), _new_replacements.size()).contains(ahead);
      }

      private final List<RegionReplacerDataSource.Replacement> _new_replacements;
      private ListIterator<RegionReplacerDataSource.Replacement> _replacement_iterator;
      private final List<AnnotationAssignment> _affected_assignments;
      private ListIterator<AnnotationAssignment> _assignment_updates;
      private final int _expected_text_offset;
      private final int _expected_text_length;
      private final IRegion _expected_replacement_region;
   }

   /**
    * Works on the base source: the current source itself when it is constant, otherwise the
    * replacer's base. Handler selection starts at NEVER_REPLACE and prompts repeatedly until the
    * chosen handler can resolve the overlap; cancelling the prompt aborts the add.
    */
   private final org.eclipse.jface.action.Action _add_sources = new org.eclipse.jface.action.Action(TextFactory.getText("Add..."), IAction.AS_PUSH_BUTTON) {
	   @Override
	   public void run () {
		   org.eclipse.jface.text.ITextSelection selection = _viewer.getSelection();
		   if (selection == null)
			   return;

		   // Get the base of the source that we're operating on
		   com.dalvinia.trainer.playback.datasource2.ConstantDataSource basesource;
		   if (_current_source instanceof com.dalvinia.trainer.playback.datasource2.ConstantDataSource)
			   basesource = (com.dalvinia.trainer.playback.datasource2.ConstantDataSource)_current_source;
		   else if (_current_source instanceof IConstantRegionReplacerDataSource)
			   basesource = ((IConstantRegionReplacerDataSource)_current_source).getBaseSource();
		   else
			   // Weird, we don't know what kind of source can do this.
			   return;

		   DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.NEVER_REPLACE;
		   ConflictListRegion<AnnotationAssignment> conflicts = Coordinates1D.findConflicts(selection.getOffset(), selection.getLength(), _annotations);
		   List<AnnotationAssignment> assignments = conflicts.getConflicts();

		   // Prompt the user for a handler until one can resolve the conflict:
		   while (!conflict_handler.canResolve(selection.getOffset(), selection.getLength(), assignments)) {
			   // Prompt to ask how to resolve the conflict.
			   conflict_handler = DataSourceConflictResolutionPrompt.promptForHandler(getControl().getShell(), new DataSourceReplacementConflictRegionException(null, new SimpleRegion(selection.getOffset(), selection.getLength()), assignments), ReplacedTextDatasourceEditor.getConflictHandlersOnAdd(), TextFactory.getText("ReplacedTextDatasourceEditor.conflict.help"));
			   if (conflict_handler == null) {
				   // Canceled
				   return;
			   }
		   }

		   // Replacements are addressed in bytes of the base source, so the text selection is
		   // measured back into a binary region using the current charset.
		   org.eclipse.jface.text.IRegion binaryregion = new com.dalvinia.plugin.wpicore.editors.transaction.RegionReader(_name, basesource, _charset).measureBinaryRegion(selection, _viewer.getViewer().getDocument());
		   // The dialog starts from that byte range cut out of the base source.
		   com.dalvinia.trainer.playback.datasource2.DataSource initsource = (com.dalvinia.trainer.playback.datasource2.DataSource)IndependantConstantRegion.removeUpstreamReferencesAndPartition(DataSourceInitializer.createUserInitiatedContext(), basesource, binaryregion.getOffset(), binaryregion.getLength(), false);

		   // Prompt for what to insert at the specified location:
		   DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, initsource);
		   dialog.setBlockOnOpen(true);
		   int rc = dialog.open();
		   if (rc != Window.OK)
			   return;

		   // Got a new source, insert it into the tree
		   com.dalvinia.trainer.playback.datasource2.DataSource replacementsource = dialog.getDataSource();
		   PartitionableDataSource oldsource = _current_source;

		   // replaceRegion returning the same instance means nothing changed, so annotations are
		   // left alone and no event fires.
		   _current_source = oldsource.replaceRegion(binaryregion.getOffset(), binaryregion.getLength(), replacementsource, conflict_handler);
		   if (oldsource == _current_source)
			   return;

		   // The selection's text position is given so the new replacement's annotation covers
		   // exactly the selected text.
		   new AnnotationSynchronizer(selection.getOffset(), selection.getLength(), binaryregion, assignments).update();

		   refreshActions(selection);
		   fireChangeEvent();
	   }
   };

   /**
    * Only available for region-replacer sources. The byte span runs from the first affected
    * replacement's offset to the last one's end (offset 100 and end 140 give length 40). That span
    * is replaced under REPLACE_ALL with the base source's own data at the same range, after which
    * the annotations are dropped.
    */
   private final org.eclipse.jface.action.Action _remove_sources = new org.eclipse.jface.action.Action(TextFactory.getText("Remove"), IAction.AS_PUSH_BUTTON) {
	   @Override
	   public void run () {
		   if (!(_current_source instanceof IConstantRegionReplacerDataSource))
			   return;

		   org.eclipse.jface.text.ITextSelection selection = _viewer.getSelection();
		   if (selection == null)
			   return;

		   IConstantRegionReplacerDataSource region_replacer = (IConstantRegionReplacerDataSource)_current_source;

		   List<AnnotationAssignment> affected = getAffectedAnnotations(selection);
		   if (affected.isEmpty())
			   return;

		   int offset = affected.get(0).getReplacementRegion().getOffset();
		   int length = affected.get(affected.size() - 1).getReplacementRegion().getEnd() - offset;

		   _current_source = region_replacer.replaceRegion(offset, length, (DataSource)region_replacer.getBaseSource().getSourceAt(offset, length), DataSourceReplacementConflictHandler.REPLACE_ALL);
		   removeAnnotations(affected);
		   refreshActions(selection);
		   fireChangeEvent();
	   }
   };

   /**
    * Edits one replacement directly, or several as one concatenated source when canEdit accepts
    * the selection. A null result or the same instance from showEditor means nothing to apply.
    */
   private final org.eclipse.jface.action.Action _edit_sources = new org.eclipse.jface.action.Action(TextFactory.getText("Edit..."), IAction.AS_PUSH_BUTTON) {
	   @Override
	   public void run () {
		   org.eclipse.jface.text.ITextSelection selection = _viewer.getSelection();
		   if (selection == null)
			   return;

		   List<AnnotationAssignment> assignments = getAffectedAnnotations(selection);
		   if (!canEdit(selection, assignments))
			   return;

		   com.dalvinia.trainer.playback.datasource2.DataSource editme;
		   int source_count = assignments.size();
		   // We get the data source that they'll start from
		   if (source_count == 1)
			   editme = assignments.get(0).getSource();
		   else {
			   List<com.dalvinia.trainer.playback.datasource2.DataSource> sources = new ArrayList<com.dalvinia.trainer.playback.datasource2.DataSource>(source_count);
			   for (AnnotationAssignment aa: assignments)
				   sources.add(aa.getSource());
			   // Let the editor decide what this means if they edit it.
			   editme = (com.dalvinia.trainer.playback.datasource2.DataSource)new com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource(DataSourceInitializer.createUserInitiatedContext(), sources);
		   }

		   com.dalvinia.trainer.playback.datasource2.DataSource edited = showEditor(editme);

		   // Get the region that we're going to edit out of the original transaction data, which may include
		   // subregions whose boundaries and whose sources may differ us the data decoded to the screen via
		   // simply concatenating the contents.  We do this by taking the concatenated region read in binary
		   // and overwriting it with the final value.

		   if (edited == null || edited == editme)
			   return;

		   // The byte span runs from the first assignment's replacement offset to the last one's
		   // end, and the new source must match it exactly under REPLACE_EXACT_MATCH.
		   int binary_region_start = assignments.get(0).getReplacementRegion().getOffset();
		   int binary_region_length = assignments.get(assignments.size() - 1).getReplacementRegion().getEnd() - binary_region_start;

		   PartitionableDataSource oldreplacer = _current_source;
		   _current_source = oldreplacer.replaceRegion(binary_region_start, binary_region_length, edited, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
		   if (_current_source == oldreplacer)
			   return;

		   // The text span of the edited assignments, from the first one's start to the last one's
		   // end, places the annotation for the replacement that takes their place.
		   int highlight_start = assignments.get(0).getOffset();
		   int highlight_end = assignments.get(assignments.size() - 1).getEnd();
		   new AnnotationSynchronizer(highlight_start, highlight_end - highlight_start, new org.eclipse.jface.text.Region(binary_region_start, binary_region_length), assignments).update();

		   fireChangeEvent();
	   }
   };

   final FindReplaceAction _find_action;
   /**
    * Tool item id used to place the find action in front of the edit action.
    */
   private static final String ID_EDIT = "edit";

   private final Composite _body;
}
