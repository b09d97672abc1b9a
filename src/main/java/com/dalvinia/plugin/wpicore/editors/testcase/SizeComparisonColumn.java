/*
 * A table column showing one kind of size comparison, chosen by a TestcaseElementSizeType, for
 * each tree element. Values are right-aligned and formatted with the size comparison formatter.
 * They come from the shared TestcaseElementFacade using the element's parent tree path. The facade
 * also picks the foreground colour, starting from dark grey for groups whose size is inherited.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.TreePathPropertyColumn;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

class SizeComparisonColumn extends TreePathPropertyColumn<ValueComparison>
{
   private final TestcaseElementSizeType _size_type;
   protected final TestcaseElementFacade _element_facade;

   public SizeComparisonColumn(TestcaseElementSizeType type, TestcaseElementFacade tcfacade)
   {
      super(type.getColumnHeading(), ValueComparison.class, type._property_name);
      _size_type = type;
      // A null facade fails here at construction rather than at first render.
      Assert.isNotNull(tcfacade);
      _element_facade = tcfacade;

      _layout_data = new ColumnWeightData(1, 90);
      _auto_expand_to_packed_width = true;
      _style |= SWT.RIGHT;
   }

   @Override
   protected String getStringValue(ValueComparison comparison)
   {
      // A missing comparison renders as an empty cell.
      if(comparison==null)
         return "";

      return ComparisonFormatter.SIZE_FORMATTER.format(comparison);
   }

   @Override
   protected ValueComparison getProperty(Object element)
   {
      // Without tree context, the lookup is made with a null parent path.
      return getProperty(null, element);
   }

   @Override
   protected ValueComparison getProperty(TreePath parentpath, Object element)
   {
      return _element_facade.getSize(_size_type, parentpath, element);
   }

   protected static boolean isSizeInherited(Object element)
   {
      // a group's size is inherited when it has children or summarizes several exact matches
      if(!(element instanceof UrlGroup))
         return false;

      UrlGroup group = (UrlGroup)element;
      // For example, a match group with no children and exactly one exact match is not inherited;
      // with two exact matches it is.
      if(group.hasChildren())
         return true;

      if(group instanceof UrlMatchGroup && ((UrlMatchGroup)group).getExactMatches().size()>1)
         return true;

      return false;
   }

   protected @Override CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      // The base foreground colour is captured once, when the label provider is created.
      final Color base_color = viewer.getControl().getForeground();
      return new TreePathPropertyCellLabelProvider()
      {
         @Override
         protected Color getForegroundColor(Object element, ValueComparison property)
         {
            Color fg = base_color;
            if(isSizeInherited(element))
               fg = fg.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY);
            // The facade has the final say on colour, given the comparison and the base colour
            // chosen above.
            return _element_facade.getColor(property, fg, false);
         }
      };
   }
}
