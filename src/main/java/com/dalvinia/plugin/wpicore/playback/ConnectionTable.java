/*
 * Live table of a replay's connections. The event methods are called from replay threads; each
 * updates one String[] row per connection under the _rows lock and then requests a refresh.
 * refresh merges requests through _refresh_pending, so at most one UI update is queued at a time.
 * That update copies the rows under the lock and then writes them into the Table. Rows are
 * numbered in the order connections first appear, and only clear removes them.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The connections of a replay, one row each: its number, what it is doing and the URL of its
 * current transaction. Events arrive on the replay's threads; the table is redrawn on the UI
 * thread, many events in one go.
 */
public class ConnectionTable
{
    public ConnectionTable(Composite parent, Listener selection_listener)
    {
        _table = new Table(parent, SWT.FULL_SELECTION | SWT.SINGLE);
        _table.setHeaderVisible(true);
        for (String key : new String[] { "ConnectionTable.column.connection", "ConnectionTable.column.state", "ConnectionTable.column.url" })
        {
            TableColumn column = new TableColumn(_table, SWT.LEFT);
            column.setText(TextFactory.getText(key));
            // Only the URL key ends in "url", so that column gets 400 pixels and the other two get
            // 100.
            column.setWidth(key.endsWith("url") ? 400 : 100);
        }
        if (selection_listener != null)
            _table.addListener(SWT.Selection, selection_listener);
    }

    public Table getTable()
    {
        return _table;
    }

    public void clear()
    {
        synchronized (_rows)
        {
            // Both structures are emptied together under the lock, so numbering restarts at 1.
            _rows.clear();
            _order.clear();
        }
        refresh();
    }

    public void connectionInitiated(ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.connecting", null);
    }

    public void connectionOpened(ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.open", null);
    }

    public void connectionClosed(ChannelConnectionHandler connection, Error error)
    {
        set(connection, error == null ? "ConnectionTable.state.closed" : "ConnectionTable.state.failed", null);
    }

    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.sending", transaction);
    }

    public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.waiting", transaction);
    }

    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.receiving", transaction);
    }

    public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler connection)
    {
        set(connection, "ConnectionTable.state.idle", transaction);
    }

    public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection, Error error)
    {
        set(connection, "ConnectionTable.state.failed", transaction);
    }

    /** Sets the state (a text key) of the connection's row, and its URL when a transaction is given. */
    private void set(ChannelConnectionHandler connection, String state_key, HttpTransaction transaction)
    {
        // Every change to _rows and _order, and the UI-side copy, synchronizes on _rows, so a row
        // is never in one structure without the other.
        synchronized (_rows)
        {
            String[] row = _rows.get(connection);
            if (row == null)
            {
                // Numbered by how many connections came before it, so the third new connection
                // gets "3"; state and URL start empty.
                row = new String[] { Integer.toString(_order.size() + 1), "", "" };
                _rows.put(connection, row);
                _order.add(row);
            }
            row[1] = TextFactory.getText(state_key);
            // Without a request the URL column keeps its previous value.
            if (transaction != null && transaction.getRequest() != null)
                row[2] = transaction.getRequest().getFullURL(transaction.isSecure());
        }
        refresh();
    }

    private void refresh()
    {
        // Only the caller that flips the flag from false to true posts an update; events that
        // arrive before it runs are picked up by that same update.
        if (_refresh_pending.compareAndSet(false, true))
            AsyncUpdater.asyncIfNotDisposed(_table, () ->
            {
                // Reset before the copy is taken, so an event that changes a row after the copy
                // posts another update instead of being lost.
                _refresh_pending.set(false);
                List<String[]> rows;
                synchronized (_rows)
                {
                    // Rows are cloned because replay threads keep writing into the same arrays
                    // once the lock is released.
                    rows = new ArrayList<String[]>();
                    for (String[] row : _order)
                        rows.add(row.clone());
                }
                // Adds or removes items to match the row count, so the table empties after clear.
                _table.setItemCount(rows.size());
                for (int i = 0; i < rows.size(); i++)
                {
                    TableItem item = _table.getItem(i);
                    item.setText(rows.get(i));
                }
            });
    }

    private final Table _table;
    /**
     * Identity keys give each handler object its own row, whatever its equals does.
     */
    private final Map<ChannelConnectionHandler, String[]> _rows = new IdentityHashMap<ChannelConnectionHandler, String[]>();
    private final List<String[]> _order = new ArrayList<String[]>();
    /**
     * True from the moment an update is queued until that update starts.
     */
    private final AtomicBoolean _refresh_pending = new AtomicBoolean();
}
