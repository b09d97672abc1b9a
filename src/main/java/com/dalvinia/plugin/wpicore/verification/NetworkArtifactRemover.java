/*
 * Walks every page of the testcase as a progress task of one unit per page. It removes the failed
 * transactions from each page, then removes the page itself when nothing is left in it.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Removes from a testcase the transactions that failed on the network while it was recorded
 * (they have an error and no HTTP response: none, or a network error of status 0), and the pages
 * left empty by that.
 */
public class NetworkArtifactRemover implements IRunnableWithProgress
{
    public NetworkArtifactRemover(HTTPTestCase testcase)
    {
        _testcase = testcase;
    }

    public void run(IProgressMonitor monitor)
    {
        List<WebPage> pages = _testcase.getWebPages(true);
        monitor.beginTask(TextFactory.getText("NetworkArtifactRemover.task", new Object[]{_testcase.getName()}), pages.size());
        try
        {
            for (WebPage page : pages)
            {
                List<HttpTransaction> transactions = page.getTransactions();
                // Goes backwards so a removal never shifts transactions still to be checked: with
                // five transactions, removing index 3 leaves indices 0 to 2 in place.
                for (int index = transactions.size() - 1; index >= 0; index--)
                {
                    HttpTransaction txn = transactions.get(index);
                    // A transaction with an error but a real status, such as 500, is kept.
                    if (txn.getError() != null && (txn.getResponse() == null || txn.getResponse().getStatusLine().getStatusCode() <= 0))
                        page.remove(index);
                }
                if (page.getTransactions().isEmpty())
                    _testcase.remove(page);
                monitor.worked(1);
            }
        }
        finally
        {
            // In finally, so the monitor is ended even when a removal throws.
            monitor.done();
        }
    }

    private final HTTPTestCase _testcase;
}
