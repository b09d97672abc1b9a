/*
 * Supplies the response Content-Type text for a column in the testcase URL tree. A single
 * transaction yields the base value of its Content-Type header. A page or a match group folds the
 * values of its transactions through selectPropertyFromElements. When a page's transactions have
 * differing values, its cell shows blank.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.util.Utils;

import java.util.Collection;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

class ResponseContentTypeColumn extends AbstractSummaryOnCollapseColumn<String>
{
   public static final String PROPERTY_CONTENT_TYPE = "HTTP-Response:Content-Type";

   public ResponseContentTypeColumn()
   {
      // The column publishes its value under the PROPERTY_CONTENT_TYPE key, left-aligned, with
      // weight 1 and a minimum width of 110.
      super(TextFactory.getText("HTTP_Content_Type"), String.class, PROPERTY_CONTENT_TYPE);
      _style = SWT.LEFT;
      _layout_data = new ColumnWeightData(1, 110);
   }

   @Override
   protected String getProperty(Object element) throws PropertyColumn.MultipleValuePropertyException
   {
      if(element instanceof WebPage)
      {
         WebPage page = (WebPage)element;
         Collection<HttpTransaction> txns;
         // The page's transaction collection is fetched while holding the page's modification
         // lock.
         synchronized(page.getModificationLock())
         {
            txns = page.getTransactions();
         }

         try
         {
            // Conflicting types among the page's transactions end as null, so the cell is blank.
            // The match group branch below lets the same exception propagate instead.
            return selectPropertyFromElements(txns);
         }
         catch(PropertyColumn.MultipleValuePropertyException mvpe)
         {
            return null;  // text field will be blank
         }
      }
      else if(element instanceof HttpTransaction)
      {
         HttpTransaction txn = (HttpTransaction)element;

         HttpResponse response = txn.getResponse();
         if(response==null)
            return null;

         HeaderSet headers = response.getHeaders();
         int header_idx = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
         if(header_idx<0)
            return null;

         // The first Content-Type header's value is the candidate, and each later header is
         // compared with it. A response carrying two headers with different base values throws
         // rather than picking one.
         String type = getContentType(headers, header_idx);
         while((header_idx=headers.findHeaderByID(HeaderID.CONTENT_TYPE, header_idx))>0)
         {
            String nexttype = getContentType(headers, header_idx);
            if(!Utils.equal(type, nexttype))
               throw new PropertyColumn.MultipleValuePropertyException();
         }

         return type;
      }
      else if(element instanceof UrlMatchGroup)
      {
         UrlMatchGroup mg = (UrlMatchGroup)element;
         return selectPropertyFromElements(mg.getExactMatches());
      }
      else
      {
         return null;
      }
   }

   private static String getContentType(HeaderSet headers, int idx)
   {
      // Uses the base value from the header's parsed value map rather than the raw header text.
      return headers.getHeaderValueMap(idx).getBaseValue();
   }
}
