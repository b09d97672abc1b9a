/*
 * A right-aligned table column that shows each account usage's engine count and lets it be edited
 * in a text cell. The validator and setValue share parse, so text outside 0 to the maximum is
 * refused in the editor and ignored if it arrives anyway. Storing a count also sets the account's
 * enabled flag, refreshes the row and tells the listener.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * The number of engines asked of a cloud account ({@link CloudAccountUsage}); editable. Each change
 * is told to the engine count listener.
 */
class EngineCountColumn extends ColumnConfig
{
   EngineCountColumn(EngineSelectionListener listener)
   {
      _heading = TextFactory.getText("Engines");
      _style = SWT.RIGHT;
      _listener = listener;
   }

   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      return new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            return Integer.toString(((CloudAccountUsage)element).getEngineCount());
         }
      };
   }

   @Override
   protected void onColumnCreated(final ColumnViewer viewer, ViewerColumn column, Item column_widget)
   {
      column.setEditingSupport(new EditingSupport(viewer)
      {
         @Override
         protected CellEditor getCellEditor(Object element)
         {
            TextCellEditor editor = new TextCellEditor((Composite)viewer.getControl());
            // A non-null message marks the typed text invalid; null means it is valid.
            editor.setValidator(value -> parse(value) < 0 ? TextFactory.getText("EngineCount.invalid") : null);
            return editor;
         }

         @Override
         protected boolean canEdit(Object element)
         {
            return true;
         }

         @Override
         protected Object getValue(Object element)
         {
            // The editor works on text, so the count goes in as a string and comes back as one.
            return Integer.toString(((CloudAccountUsage)element).getEngineCount());
         }

         @Override
         protected void setValue(Object element, Object value)
         {
            int count = parse(value);
            // An invalid value leaves the usage untouched and tells nobody.
            if (count < 0)
               return;
            CloudAccountUsage usage = (CloudAccountUsage)element;
            usage.setEngineCount(count);
            // Typing 0 disables the account and any positive count enables it, so the checkbox
            // follows the count: 3 checks the row.
            usage.setEnabled(count > 0);
            // A null property list refreshes the whole row, checkbox included.
            viewer.update(element, null);
            // Told after the usage is updated, so listeners read the new count.
            _listener.engineSelectionChanged();
         }
      });
   }

   /** The count typed, or -1 when it is not a count of 0 to {@link EngineSelectionViewer#MAX_PRACTICAL_ENGINES}. */
   static int parse(Object value)
   {
      try
      {
         // Surrounding spaces are ignored: " 12 " parses to 12.
         int count = Integer.parseInt(String.valueOf(value).trim());
         // Negatives and counts above the maximum give -1, just like text that does not parse.
         return count >= 0 && count <= EngineSelectionViewer.MAX_PRACTICAL_ENGINES ? count : -1;
      }
      catch (NumberFormatException e)
      {
         // Empty text, letters and numbers beyond int range end here.
         return -1;
      }
   }

   private final EngineSelectionListener _listener;
}
