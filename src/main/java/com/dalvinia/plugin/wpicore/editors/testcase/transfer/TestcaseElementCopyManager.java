/*
 * Turns a selection of transactions, web pages and URL groups into clipboard data keyed by SWT
 * Transfer, and caches it until the next refresh. refresh clears the cache and feeds each selected
 * object through a TransferBuilder; one unsupported object leaves the cache empty. copy writes
 * every cached value, optionally deep-cloned, to the clipboard in a single setContents call.
 * Static helpers map transfer data and element classes to element types and labels for the drop
 * code.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iCloneable;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;

/**
 * Manages copy operations.
 * </p> <p>
 * Holds reference to current representation of the selection so that
 * multiple copy operations do not require re-analyzing the selection.
 * It is not recreated unless refresh is called.  When refresh is called, it can go invalid
 * because a particular operation does not exist within the current context (e.g.
 * it had mixed selection with incompatible types).
 * </p><p>
 * This builds the copy data from the selection, and caches the result so that
 * multiple copy operations can still be done if multiple targets are selected
 * </p>
 */
public class TestcaseElementCopyManager {
    
    public TestcaseElementCopyManager() {
    }
    
    /**
     * getValue, the transfer getters and copy reflect only the selection passed to the latest
     * refresh.
     */
    public void refresh(ISelection selection) {
        rebuildSelection(selection);
    }
    
    private void rebuildSelection(ISelection selection) {
        // Cleared first, so an empty, non-structured or unsupported selection leaves no transfer
        // types available.
        _available_transfer_types.clear();
        if (selection.isEmpty()) {
            return;
        }
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        IStructuredSelection structured = (IStructuredSelection)selection;
        TransferBuilder builder = new TransferBuilder();
        for (Object obj : structured.toArray()) {
            boolean added = builder.add(obj);
            // Returning early discards everything the builder gathered; for example, a transaction
            // selected together with an unrelated object yields no transfer at all.
            if (!added) {
                return;
            }
        }

        // Entries go into the map in this fixed order: pages, transactions, single URL, URL list.
        // getValue's first match and copy's arrays follow that order, and storeResult skips null
        // values.
        storeResult(TestcaseElementCopyManager.WEB_PAGE_TRANSFER, builder.getPages());
        storeResult(TestcaseElementCopyManager.TRANSACTION_TRANSFER, builder.getTransactions());
        storeResult(TestcaseElementCopyManager.URL_TRANSFER, builder.getUrl());
        storeResult(TestcaseElementCopyManager.URLS_TRANSFER, builder.getUrls());
    }

    public void storeResult(Transfer transfer, Object value) {
        if (value != null) {
            _available_transfer_types.put(transfer, value);
        }
    }
    
    private static class TransferBuilder {
        
        TransferBuilder() {
            
        }
        
        /**
         * A transaction adds itself and its full URL, with the scheme chosen by isSecure. A page
         * adds itself and the URL of its page transaction. A URL group adds its grouped
         * transactions and its URL when that is not null. Any other object answers false.
         */
        public boolean add(Object obj) {
            if (obj instanceof HttpTransaction) {
                HttpTransaction txn = (HttpTransaction)obj;   
                addTransaction(txn);
                addUrl(txn.getRequest().getFullURL(txn.isSecure()));
            } else if (obj instanceof WebPage) {
                WebPage page = (WebPage)obj;
                addWebPage(page);
                HttpTransaction txn = page.getPageTransaction();
                addUrl(txn.getRequest().getFullURL(txn.isSecure()));
            } else if (obj instanceof UrlGroup) {
                UrlGroup group = (UrlGroup)obj;
                for (HttpTransaction txn : group.getGroupedTransactions()) {
                    addTransaction(txn);
                }
                String url = group.getUrl();
                if (url != null) {
                    addUrl(url);
                }
            } else {
                return false;
            }
            return true;
        }
        
        private void addTransaction(HttpTransaction txn) {
            if (_transactions == null) {
                _transactions = new ArrayList<HttpTransaction>();
            }
            _transactions.add(txn);
        }
        
        private void addWebPage(WebPage page) {
            if (_pages == null) {
                _pages = new ArrayList<WebPage>();
            }
            _pages.add(page);            
        }
        
        /**
         * Holds a String for the first URL and switches to a StringBuilder on the second, joining
         * with newlines, so the field's type tells whether exactly one URL was seen. For example,
         * a then b gives "a\nb", getUrl null and getUrls "a\nb".
         */
        private void addUrl(String url) {
            if (_urls == null) {
                _urls  = url;
            } else {
                if (!(_urls instanceof StringBuilder)) {
                    _urls = new StringBuilder(_urls);
                }
                ((StringBuilder)_urls).append('\n').append(url);
            }
        }
        
        public String getUrls() {
            if (_urls == null) {
                return null;
            }
            return _urls.toString();
        }
        
        public String getUrl() {
            if (_urls instanceof String) {
                return (String)_urls;
            }
            return null;
        }
        
        /**
         * Transactions are offered only when no pages were gathered, and pages only when no
         * transactions were. A mix of both yields neither array, though the URL transfers are
         * still offered.
         */
        public HttpTransaction[] getTransactions() {
            if ((_transactions == null) || (_pages != null)) {
                return null;
            }
            return _transactions.toArray(new HttpTransaction[_transactions.size()]);
        }
        
        public WebPage[] getPages() {
            if ((_pages == null) || (_transactions != null)) {
                return null;
            }
            return _pages.toArray(new WebPage[_pages.size()]);
        }
        
        private List<WebPage> _pages = null;
        
        private List<HttpTransaction> _transactions = null;
        
        private CharSequence _urls = null;
    }
    

    /**
     * The first transfer in insertion order whose isSupportedType accepts the data wins; null if
     * none does.
     */
    public Object getValue(TransferData datatype) {
        for (Map.Entry<Transfer, Object> me : _available_transfer_types.entrySet()) {
            if (me.getKey().isSupportedType(datatype)) {
                return me.getValue();
            }
        }
        return null;
    }
    
    /**
     * A read-only view backed by the live map, so it reflects later refresh calls.
     */
    public Map<Transfer, Object> getAvailableTransferMap() {
        return Collections.unmodifiableMap(_available_transfer_types);
    }

    public Transfer[] getAvailableTransfers() {
        Set<Transfer> transfers = _available_transfer_types.keySet();
        return transfers.toArray(new Transfer[transfers.size()]);
    }
    
    /**
     * Returns all transfer types that copy operations can produce.
     */
    public static Transfer[] getSupportedCopyTypes() {
        return new Transfer[] {
            WEB_PAGE_TRANSFER,
            TRANSACTION_TRANSFER,
            URL_TRANSFER,
            URLS_TRANSFER
        };
    }
    
    /*
     * Clones arrays element by element; values that cannot be cloned are returned as they are.
     */
    private static Object attemptClone(Object source) {
        try {
            if (source instanceof Object[]) {
                Object[] copy = ((Object[])source).clone();
                for (int i = 0; i < copy.length; i++) {
                    copy[i] = attemptClone(copy[i]);
                }
                return copy;
            } else if (source instanceof iCloneable) {
                return ((iCloneable)source).deepClone();
            } else if (source instanceof HttpTransaction) {
                return HttpTransactionFactory.cloneTransaction((HttpTransaction)source);
            }
        } catch (CloneNotSupportedException cnse) {
            Debug.log.out("TestcaseElementTransferHandler - unable to clone object: " + source, cnse);
        }
        return source;
    }
    
    /**
     * Fills parallel type and value arrays in map order. With clone set, the clipboard receives
     * copies instead of the model objects held by the selection. A count that differs from the
     * starting size throws instead of handing partly filled arrays to setContents.
     */
    public void copy(Clipboard clipboard, boolean clone) {
        int size = _available_transfer_types.size();
        Object[] values  = new Object[size];
        Transfer[] types = new Transfer[size];
        int index = 0;
        for (Map.Entry<Transfer, Object> me : _available_transfer_types.entrySet()) {
            types[index] = me.getKey();
            Object value = me.getValue();
            if (clone) {
                value = attemptClone(value);
            }
            values[index] = value;
            index++;
        }
        if (index != size) {
            throw new ConcurrentModificationException();
        }
        clipboard.setContents(values, types);        
    }
    
    /**
     * Pages are checked before transactions; anything else maps to Object.class, which drop
     * contexts compare against their source type.
     */
    public static Class<?> lookupChildType(TransferData txdata) {
        if (WEB_PAGE_TRANSFER.isSupportedType(txdata)) {
            return WebPage.class;
        } else if (TRANSACTION_TRANSFER.isSupportedType(txdata)) {
            return HttpTransaction.class;
        } 
        return Object.class;
    }
    
    /**
     * Gets a label representing the testcase element type.
     */
    public static String getElementTypeLabel(Class<?> tcelementtype) {
        if (tcelementtype == HTTPTestCase.class) {
            return TextFactory.getText("Testcase");
        } else if (tcelementtype == WebPage.class) {
            return TextFactory.getText("Web_Page(s)");
        } else if (tcelementtype == HttpTransaction.class) {
            return TextFactory.getText("Transaction(s)");
        } else {
            return TextFactory.getText("Elements");
        }
    }    
    
    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration keeps the insertion order set
     * by rebuildSelection.
     */
    private final HashMap<Transfer, Object> _available_transfer_types = new LinkedHashMap<Transfer, Object>();
    /**
     * One ObjectTransfer per array class, public so drop and paste code can test incoming data
     * against it. A single URL goes through URLTransfer, and the newline-joined list goes through
     * TextTransfer.
     */
    public final static ObjectTransfer WEB_PAGE_TRANSFER 
        = new ObjectTransfer(WebPage[].class);
    public final static ObjectTransfer TRANSACTION_TRANSFER 
        = new ObjectTransfer(HttpTransaction[].class);
    private final static Transfer URL_TRANSFER 
        = URLTransfer.getInstance();
    private final static Transfer URLS_TRANSFER 
        = TextTransfer.getInstance();

}
