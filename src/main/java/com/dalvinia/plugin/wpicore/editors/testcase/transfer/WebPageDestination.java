/*
 * Places HttpTransaction elements in a WebPage, either at the inherited default index or next to a
 * marker transaction, and asks for the sequential view only when a marker is used.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Destination for transactions in a web page, optionally placed relative
 * to a marker transaction.
 */
class WebPageDestination extends CompositeDestination {
    public WebPageDestination(WebPage page, HttpTransaction marker, boolean aftermarker) {
        super(page, HttpTransaction.class, null, aftermarker);
        _marker = marker;
    }

    public WebPageDestination(WebPage page) {
        super(page, HttpTransaction.class);
        _marker = null;
    }

    protected int getStartingIndex() {
        if (_marker != null) {
            List<HttpTransaction> alltxns = ((WebPage)_container).getTransactions(false);
            // Example: a marker at position 2 of the page's transactions gives index 2 to insert
            // before it, or 3 when inserting after it; a marker no longer in the page raises
            // NoSuchElementException.
            int index = alltxns.indexOf(_marker);
            if (index < 0) {
                throw new NoSuchElementException("page does not contain marker transaction");
            }
            if (_after_marker) {
                ++index;
            }
            return index;
        } else {
            return super.getStartingIndex();
        }
    }

    public boolean isSequentialViewRecommended() {
        return _marker != null;
    }

    private final HttpTransaction _marker;
}
