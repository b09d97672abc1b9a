/*
 * Builds identity maps, once per test, from a profile's entries, pages and transactions to their
 * metric set definitions, which come from the result's test summary. A local run looks sets up by
 * the very objects it plays. A remote run first turns an event's indexes back into those objects
 * with entry, page and transaction, then looks them up the same way. The maps are filled only in
 * the constructor and are only read afterwards.
 */
package com.webperfcenter.trainer.controller;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * The metric sets of a load test's testcases, pages and transactions, found by the profile's
 * objects the engine in this process plays, or by their indexes in the profile (entry, page of
 * its testcase, transaction of the page), as a remote engine names them.
 */
class ProfileMetricSets
{
    ProfileMetricSets(LoadtestResult result)
    {
        _entries = result.getLoadProfile().getEntries();
        // defs is indexed in parallel with the entries: entry e's sets are defs.get(e), so the
        // list must be in profile order and hold at least as many items.
        List<ProfileEntryMetricSetDefinition> defs = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions();
        for (int e = 0; e < _entries.size(); e++)
        {
            LoadProfileEntry entry = _entries.get(e);
            if (!(entry.getITestcase() instanceof HTTPTestCase))
                continue;
            _entry_sets.put(entry, defs.get(e));
            // Only PageMetricSetDefinition steps are mapped; other kinds of page step get no page
            // or transaction sets.
            for (PageStepMetricSetDefinition page : defs.get(e).getPageStepMetricDefinitions())
                if (page instanceof PageMetricSetDefinition)
                {
                    _page_sets.put(((PageMetricSetDefinition)page).getPage(), page);
                    for (TransactionMetricSetDefinition txn : ((PageMetricSetDefinition)page).getTransactionDefinitions())
                        _txn_sets.put(txn.getTransaction(), txn);
                }
        }
    }

    /**
     * Each get returns null for entries skipped as non-HTTP, for anything never mapped, and for
     * any object that is not the profile's own instance.
     */
    ProfileEntryMetricSetDefinition get(LoadProfileEntry entry)
    {
        return _entry_sets.get(entry);
    }

    PageStepMetricSetDefinition get(WebPage page)
    {
        return _page_sets.get(page);
    }

    TransactionMetricSetDefinition get(HttpTransaction txn)
    {
        return _txn_sets.get(txn);
    }

    /** The profile's entry at index e. */
    LoadProfileEntry entry(int e)
    {
        return _entries.get(e);
    }

    /** Page p of the testcase of entry e. */
    WebPage page(int e, int p)
    {
        // getWebPages(false) and getTransactions(true) are the calls LocalEngineRun plays from, so
        // an index names the same page on both sides. A non-HTTP entry throws ClassCastException
        // here.
        return ((HTTPTestCase)entry(e).getITestcase()).getWebPages(false).get(p);
    }

    /** Transaction t of page p of the testcase of entry e. */
    HttpTransaction transaction(int e, int p, int t)
    {
        // An index out of range throws IndexOutOfBoundsException.
        return page(e, p).getTransactions(true).get(t);
    }

    private final List<LoadProfileEntry> _entries;
    /**
     * In these identity maps a lookup matches only the same instance, so an equal copy of a page
     * or transaction finds nothing.
     */
    private final Map<LoadProfileEntry, ProfileEntryMetricSetDefinition> _entry_sets = new IdentityHashMap<LoadProfileEntry, ProfileEntryMetricSetDefinition>();
    private final Map<WebPage, PageStepMetricSetDefinition> _page_sets = new IdentityHashMap<WebPage, PageStepMetricSetDefinition>();
    private final Map<HttpTransaction, TransactionMetricSetDefinition> _txn_sets = new IdentityHashMap<HttpTransaction, TransactionMetricSetDefinition>();
}
