/*
 * Callback set a virtual user fires as its replay proceeds. It covers lifecycle changes (start,
 * pause, stop, thinking) and nested loop, business-component and page boundaries. It also reports
 * per-connection and per-transaction progress from request start to response completion, including
 * failures and restarts.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.webperfcenter.util.Error;

/**
 * Follows what a virtual user does while it replays: loops, business components, pages,
 * connections and transactions.
 */
public interface VUEventListener
{
    void started();

    void paused();

    void stop();

    void thinking(boolean thinking);

    void errorRecorded(Error error);

    void loopStarted();

    void loopEnded(boolean loop_complete);

    void bcStarted();

    void bcEnded(boolean business_component_complete);

    /**
     * Typed as Object; VirtualUser passes the page's zero-based index as an Integer, not the page
     * itself.
     */
    void pageStarted(Object page);

    void pageEnded(Object page, boolean successful);

    void connectionInitiated(ChannelConnectionHandler connection);

    void connectionOpened(ChannelConnectionHandler connection);

    void connectionClosed(ChannelConnectionHandler connection, Error error);

    void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection);

    void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection);

    void responseStarted(HttpTransaction transaction, ChannelConnectionHandler connection);

    /**
     * VirtualUser reports completed responses with a null connection.
     */
    void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler connection);

    void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler connection);

    void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection, Error error);
}
