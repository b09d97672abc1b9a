/*
 * A column showing the HTTP status code of an element's response, with status validator editing
 * supplied by StatusValidatorEditingSupport. A page uses its page transaction, a transaction uses
 * its own response, and a match group folds its exact matches through selectPropertyFromElements.
 * The tooltip shows the full status line text. For a match group, it appears only when every exact
 * match has an equal status line.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.plugin.wpicore.editors.testcase.status.StatusValidatorEditingSupport;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;

import java.util.Iterator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;

class StatusColumn extends AbstractSummaryOnCollapseColumn<String>
{
   public StatusColumn(TestcaseEditorPane editor)
   {
      super(TextFactory.getText("Status"), String.class, PROPERTY_STATUS);
      // Fixed at 50 pixels wide and centred.
      setWidth(50);
      _style |= SWT.CENTER;
      _editor = editor;
   }

   @Override
   protected String getProperty(Object element) throws PropertyColumn.MultipleValuePropertyException
   {
      // Match groups take their value from their exact matches, and a multiple-value exception is
      // not caught here.
      if(element instanceof UrlMatchGroup)
         return selectPropertyFromElements(((UrlMatchGroup)element).getExactMatches());

      HttpTransaction txn = null;
      if(element instanceof WebPage)
      {
         WebPage page = (WebPage)element;
         // The page transaction is read under the page's modification lock.
         synchronized(page.getModificationLock())
         {
            txn = page.getPageTransaction();
         }
      }
      else if(element instanceof HttpTransaction)
      {
         txn = (HttpTransaction)element;
      }

      // Elements of any other type, and pages with no page transaction, give null.
      if(txn==null)
         return null;

      return getStatusCode(txn);
   }

   private static String getStatusCode(HttpTransaction txn)
   {
      HttpResponse response = txn.getResponse();
      // A transaction with no response yet shows nothing; otherwise the cell shows the status code
      // string from the status line.
      if(response==null)
         return null;
      return response.getStatusLine().getStatusCodeString();
   }

   @Override
   protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget)
   {
      return new StatusValidatorEditingSupport(viewer, column_widget, _editor);
   }

   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      return new StatusLabelProvider();
   }

   private class StatusLabelProvider extends SpecificElementLabelProvider
   {
      StatusLabelProvider()
      { }

      @Override
      public String getToolTipText(Object element)
      {
         StatusLine statline = null;

         if(element instanceof UrlMatchGroup)
         {
            Iterator<HttpTransaction> it = ((UrlMatchGroup)element).getExactMatches().iterator();
            // An empty match group has no tooltip.
            if(!it.hasNext())
               return null;

            statline = getStatusLine(it.next());
            // Each further status line is compared with the first using StartLine.isEqual, and the
            // first mismatch drops the tooltip. For example, matches returning 200 and 404 give
            // null.
            while(it.hasNext())
            {
               StatusLine nextline = getStatusLine(it.next());
               if(!StartLine.isEqual(statline, nextline))
                  return null;
            }
         }
         else if(element instanceof WebPage)
         {
            WebPage page = (WebPage)element;
            synchronized(page.getModificationLock())
            {
               statline = getStatusLine(page.getPageTransaction());
            }
         }
         else if(element instanceof HttpTransaction)
         {
            statline = getStatusLine((HttpTransaction)element);
         }

         if(statline==null)
            return null;
         return statline.toString();
      }

      private StatusLine getStatusLine(HttpTransaction txn)
      {
         // Accepts a null transaction, which the page case can pass in.
         HttpResponse resp = txn==null ? null : txn.getResponse();
         if(resp==null)
            return null;
         return resp.getStatusLine();
      }
   }

   /**
    * The name of the Property value for this field.
    */
   public static final String PROPERTY_STATUS = "HttpStatusCode";
   /**
    * The editor pane handed to the status validator editing support.
    */
   private final TestcaseEditorPane _editor;
}
