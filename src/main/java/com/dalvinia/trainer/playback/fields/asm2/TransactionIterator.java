/*
 * Flattens a testcase's pages into two parallel lists, one entry per transaction together with the
 * page that holds it, and moves a single cursor over them. The constructor fills both lists once.
 * The next and seek methods only move the shared index, and getTransaction and getPage read the
 * entry at that index. The cursor starts before the first entry, so next must be called, or a seek
 * made, before either getter.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Walks the transactions of a testcase in order, page by page: <code>while (it.next())</code>.
 */
public class TransactionIterator
{
    public TransactionIterator(HTTPTestCase testcase)
    {
        for (Enumeration<?> pages = testcase.getChildren(); pages.hasMoreElements();)
        {
            WebPage page = (WebPage)pages.nextElement();
            // A page with no transactions adds no entry. A page with three transactions is stored
            // three times in _pages, so both lists always have the same length.
            for (HttpTransaction txn : page.getTransactions())
            {
                _pages.add(page);
                _transactions.add(txn);
            }
        }
    }

    public void seekToBeginningOfTestcase()
    {
        _index = -1;
    }

    /** Moves to the next transaction; false after the last. */
    public boolean next()
    {
        // The index stops at size, one past the last entry, so calls after the end keep returning
        // false instead of growing the index.
        if (_index < _transactions.size())
            _index++;
        return _index < _transactions.size();
    }

    /**
     * Moves to the transaction with the test id.
     *
     * @throws IllegalArgumentException when the testcase has none
     */
    public void seekByTestId(int test_id)
    {
        // The scan runs in order, so when two transactions share an id the first one wins.
        for (int i = 0; i < _transactions.size(); i++)
            if (_transactions.get(i).getTransactionId() == test_id)
            {
                _index = i;
                return;
            }
        throw new IllegalArgumentException("No transaction for test id: " + test_id);
    }

    /**
     * Moves to the transaction.
     *
     * @throws IllegalArgumentException when it is not in the testcase
     */
    public void seek(HttpTransaction txn)
    {
        // indexOf gives -1 when the transaction is absent, and the index is assigned before the
        // check, so a failed seek leaves the cursor before the first entry.
        _index = _transactions.indexOf(txn);
        if (_index < 0)
            throw new IllegalArgumentException("transaction not in testcase: " + txn);
    }

    public HttpTransaction getTransaction()
    {
        // Throws IndexOutOfBoundsException while the cursor is before the first entry or past the
        // last.
        return _transactions.get(_index);
    }

    public WebPage getPage()
    {
        return _pages.get(_index);
    }

    /**
     * Parallel to _transactions: entry i is the page that holds transaction i.
     */
    private final List<WebPage> _pages = new ArrayList<WebPage>();
    private final List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
    /**
     * -1 means before the first transaction; size means past the last.
     */
    private int _index = -1;
}
