/*
 * Removes every source the selector picks from the request sources of the given HTTP testcases. It
 * works through replaceReferences with a filter that maps picked sources to null. execute
 * remembers each changed transaction's previous request source, and undo puts those back. undo
 * therefore only has an effect after execute and only reverts the latest run.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Removes the selected sources from every request of some testcases (the fields fall back to
 * their recorded values), with undo.
 */
public class RemoveDataSourceCommand
{
    @SuppressWarnings("rawtypes")
    public RemoveDataSourceCommand(Collection<?> testcases, DataSourceSelector<DataSource> selector)
    {
        // A copy, so later changes to the caller's collection do not alter which testcases are
        // visited.
        _testcases = new ArrayList<Object>(testcases);
        _selector = selector;
    }

    @SuppressWarnings("rawtypes")
    public void execute()
    {
        // Cleared first, so undo restores only what this run changed.
        _removed.clear();
        DataSourceReplacementContext.ReplacementFilter filter = new DataSourceReplacementContext.ReplacementFilter()
        {
            public DataSource map(DataSource orig, DataSourceReplacementContext context)
            {
                // Null removes the picked source; its parent then drops it, e.g. a replaced region
                // falls back to its recorded bytes.
                return _selector.select(orig) ? null : orig;
            }
        };
        for (Object testcase : _testcases)
        {
            // Testcases other than HTTPTestCase are skipped silently.
            if (!(testcase instanceof HTTPTestCase))
                continue;
            for (TransactionIterator it = new TransactionIterator((HTTPTestCase)testcase); it.next();)
            {
                HttpTransaction txn = it.getTransaction();
                RequestDataSource source = txn.getRequestDataSource();
                if (source == null)
                    continue;
                // A new context for each transaction, resolving conflicts with REPLACE_ALL and
                // built around that transaction's request.
                DataSource<Object> replaced = source.replaceReferences(new DataSourceReplacementContext(filter,
                    DataSourceReplacementConflictHandler.REPLACE_ALL, new DataSourceRemovalContext(txn.getRequest())));
                // replaceReferences returns the same object when nothing was picked, so untouched
                // transactions are neither stored nor set.
                if (replaced != source)
                {
                    _removed.put(txn, source);
                    txn.setRequestDataSource((RequestDataSource)replaced);
                }
            }
        }
    }

    public void undo()
    {
        // Restores in the order of removal, then forgets the entries, so a second undo does
        // nothing.
        for (Map.Entry<HttpTransaction, RequestDataSource> e : _removed.entrySet())
            e.getKey().setRequestDataSource(e.getValue());
        _removed.clear();
    }

    private final Collection<Object> _testcases;
    @SuppressWarnings("rawtypes")
    private final DataSourceSelector<DataSource> _selector;
    private final Map<HttpTransaction, RequestDataSource> _removed = new LinkedHashMap<HttpTransaction, RequestDataSource>();
}
