/*
 * Supplies the test case editor column that shows each row's recorded request URL, with editing
 * handed to UrlDatasourceEditingSupport. A row gives a transaction directly, or through a
 * WebPage's page transaction, and pending elements show their own URL. The label provider rebuilds
 * the URL from the URL field's children and colours each segment or annotated region by who
 * authored its data source, then widens the column to fit. The provider registers this column's
 * property with TreeViewerExpansionUpdateHandler in initialize and unregisters the same supplier
 * in dispose.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment;
import com.dalvinia.plugin.wpicore.editors.transaction.RegionReader;
import com.dalvinia.plugin.wpicore.view.fields2.FieldColorState;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.util.ArrayList;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Item;

class RecordedUrlColumn
   extends PropertyColumn<String>
{
   private final TestcaseEditorPane _tceditor;
   
   public static final String PROPERTY_RECORDED_URL = "RecordedURL";

   RecordedUrlColumn (TestcaseEditorPane tceditor)
   {
      super(TextFactory.getText("URL"), String.class, PROPERTY_RECORDED_URL);
      _tceditor = tceditor;
      // Weight 2 with a minimum width of 250 pixels; the flag set next lets the column grow to its
      // packed width.
      _layout_data = new ColumnWeightData(2, 250);
      _auto_expand_to_packed_width = true;
   }

   @Override
   protected CellLabelProvider getLabelProvider (ColumnViewer viewer)
   {
      return new RecordedUrlLabelProvider(new CellWidthUpdater());
   }

   @Override
   protected EditingSupport createEditingSupport (ColumnViewer viewer, Item column_widget)
   {
      return new UrlDatasourceEditingSupport(viewer, column_widget, _tceditor);
   }
   
   /**
    * Transaction rows are always returned; any other expanded row yields null, so an expanded page
    * row shows no transaction of its own. A collapsed WebPage reads its page transaction while
    * holding the page's modification lock.
    */
   static HttpTransaction elementToVisibleTransaction (boolean expanded, Object element)
   {
      if (element instanceof HttpTransaction)
      {
         return (HttpTransaction)element;
      }
      if (expanded == true)
      {
         return null;
      }
      if (element instanceof WebPage)
      {
         synchronized (((WebPage)element).getModificationLock())
         {
            return ((WebPage)element).getPageTransaction();
         }
      }
      return null;
   }

   @Override
   protected String getProperty (Object element)
   {
      // Passes false for expansion, so a page row's property is always its page transaction's full
      // URL, whether or not the row is expanded.
      HttpTransaction txn = elementToVisibleTransaction(false, element);
      if (txn != null)
      {
         return txn.getRequest().getFullURL(txn.isSecure());
      }
      if (element instanceof PendingTransactionElement)
      {
         return ((PendingTransactionElement)element).getUrl();
      }
      return null;
   }
   
   /**
    * One fixed supplier naming PROPERTY_RECORDED_URL, shared by initialize and dispose so the
    * instance registered is the one later unregistered.
    */
   static final TreeViewerExpansionUpdateHandler.PropertyChangeSupplier EXPANSION_CHANGE_SUPPLIER = new TreeViewerExpansionUpdateHandler.FixedPropertyChangeSupplier(PROPERTY_RECORDED_URL);

   static class RecordedUrlLabelProvider
      extends StyledCellLabelProvider
   {
      private final PropertyColumn<String>.CellWidthUpdater _width_updater;
      
      RecordedUrlLabelProvider (PropertyColumn<String>.CellWidthUpdater updater)
      {
         _width_updater = updater;
      }

      @Override
      public void update (ViewerCell cell)
      {
         Object element = cell.getElement();
         // isRowExpanded may yield null; Boolean.TRUE.equals treats that as collapsed instead of
         // failing on unboxing.
         boolean expanded = Boolean.TRUE.equals(TreeViewerExpansionUpdateHandler.isRowExpanded(cell));
         HttpTransaction txn = elementToVisibleTransaction(expanded, element);
         if (txn == null)
         {
            updateNonTransaction(cell);
         }
         else
         {
            try
            {
               update(cell, txn);
            }
            catch (RuntimeException re)
            {
               // Fallback when the styled layout throws: the plain full URL, with styles and
               // colours cleared and the failure logged.
               String url = txn.getRequest().getFullURL(txn.isSecure());
               Debug.log.out("RecordedUrlColumn - unable to configure styled URL for " + url + ":", re);
               cell.setText(url);
               cell.setStyleRanges(null);
               cell.setForeground(null);
               cell.setBackground(null);
            }
         }
         // Text and styles must be set before super.update applies them, and the width is widened
         // only after the final label is known.
         super.update(cell);
         _width_updater.expandColumnWidth(cell);
      }
      
      private void updateNonTransaction (ViewerCell cell)
      {
         // Image, styles and colours are cleared so the cell keeps nothing from an earlier
         // transaction row; rows that are neither transactions nor pending elements get empty
         // text.
         cell.setImage(null);
         cell.setStyleRanges(null);
         cell.setForeground(null);
         cell.setBackground(null);
         String url = "";
         Object element = cell.getElement();
         if (element instanceof PendingTransactionElement)
         {
            url = ((PendingTransactionElement)element).getUrl();
         }
         cell.setText(url);
      }

      private void update (ViewerCell cell, HttpTransaction txn)
      {
         String imagename = txn.isSecure() ? "secure.gif" : "blank.gif";
         cell.setImage(WPImageCache.getInstance().getImage(imagename));

         UrlFieldFacade url = new HttpRequestFieldFacade(txn).getUrl();
         // A URL whose current source is not a UrlDataSource is drawn whole in a single colour
         // pair; a null source falls into the Conflict colours.
         DataSource urlsource = url.getCurrentSource(true);
         if (urlsource instanceof UrlDataSource == false)
         {
            cell.setText(txn.getRequest().getFullURL(txn.isSecure()));
            cell.setStyleRanges(null);
            FieldColorState colors = catagorize(urlsource);
            cell.setForeground(colors.getForegroundColor());
            cell.setBackground(colors.getBackgroundColor());
            return;
         }
         
         StringBuilder content = new StringBuilder(512);
         
         // The scheme is appended first, so every style range offset taken from the builder's
         // length already counts it.
         String protocol_prefix;
         if (txn.isSecure())
         {
            protocol_prefix = "https://";
         }
         else
         {
            protocol_prefix = "http://";
         }
         content.append(protocol_prefix);
         
         ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
         
         for (FieldFacade field : url.getChildren())
         {
            add(field, content, ranges);
         }
         
         cell.setText(content.toString());
         
         // Colours stay null here because the per-segment style ranges carry them.
         cell.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
         cell.setForeground(null);
         cell.setBackground(null);
      }
      
      private void add (FieldFacade field, StringBuilder text, ArrayList<StyleRange> ranges)
      {
         DataSource source = field.getCurrentSource(true);
         
         if (source instanceof IConstantRegionReplacerDataSource)
         {
            // Annotation offsets are relative to the decoded content, which is why the current
            // text length is added to each before that content is appended.
            RegionReader reader = new RegionReader(field.getDisplayName(), (IConstantRegionReplacerDataSource)source, "UTF-8");
            reader.decode();
            for (AnnotationAssignment assignment : reader.getAnnotations())
            {
               FieldColorState state = catagorize(assignment.getSource());
               ranges.add(new StyleRange(text.length()+assignment.getOffset(), assignment.getLength(), state.getForegroundColor(), state.getBackgroundColor()));
            }
            text.append(reader.getDecodedContent());
         }
         else
         {
            FieldColorState state = catagorize(source);
            String value = field.getStringValue();
            // Recorded, unchanged segments get no range and keep the cell's default colours.
            if (state != FieldColorState.Unconfigured)
            {
               ranges.add(new StyleRange(text.length(), value.length(), state.getForegroundColor(), state.getBackgroundColor()));
            }
            text.append(value);
         }      
      }
      
      /**
       * Maps a source to colours: null gives Conflict, a human initial author gives User, the
       * Recorded automated author gives Unconfigured, and any other author gives Auto.
       */
      private static FieldColorState catagorize (DataSource source)
      {
         if (source == null)
         {
            return FieldColorState.Conflict;
         }
         DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(source);
         if (author instanceof HumanDataSourceAuthor)
         {
            return FieldColorState.User;
         }
         if (AutomatedDataSourceAuthor.Recorded.equals(author))
         {
            return FieldColorState.Unconfigured;
         }
         return FieldColorState.Auto;
      }

      @Override
      public boolean isLabelProperty (Object element, String property)
      {
         // Only changes to this column's property cause the cell to be relabelled.
         return PROPERTY_RECORDED_URL.equals(property);
      }
      
      @Override
      public void initialize (ColumnViewer viewer, ViewerColumn column)
      {
         super.initialize(viewer, column);
         if (viewer instanceof AbstractTreeViewer)
         {
            TreeViewerExpansionUpdateHandler.registerExpansionProperty((AbstractTreeViewer)viewer, EXPANSION_CHANGE_SUPPLIER);
         }
      }
      
      @Override
      public void dispose (ColumnViewer viewer, ViewerColumn column)
      {
         if (viewer instanceof AbstractTreeViewer)
         {
            // Unregisters before super.dispose, in the reverse order of initialize.
            TreeViewerExpansionUpdateHandler.unregisterExpansionProperty((AbstractTreeViewer)viewer, EXPANSION_CHANGE_SUPPLIER);
         }
         super.dispose(viewer, column);
      }
   }
   
}
