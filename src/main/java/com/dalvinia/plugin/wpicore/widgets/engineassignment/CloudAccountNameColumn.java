/*
 * A table column that labels each CloudAccountUsage row by its name under a localized heading; the
 * heading is set in the constructor through the inherited _heading field.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;

/** The name of the cloud account of a {@link CloudAccountUsage}. */
class CloudAccountNameColumn extends ColumnConfig
{
   CloudAccountNameColumn()
   {
      _heading = TextFactory.getText("Cloud_Account");
   }

   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      // A new provider per viewer; every row must be a CloudAccountUsage, or the cast fails.
      return new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            return ((CloudAccountUsage)element).getName();
         }
      };
   }
}
