/*
 * Binds one virtual user's state and the transaction being processed, so that sources are
 * evaluated against that state.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;

/**
 * Gives the values of sources for one virtual user while a transaction is processed.
 */
public class DataSourceAssembler
{
    public DataSourceAssembler(UserState state, HttpTransaction transaction)
    {
        _state = state;
        _transaction = transaction;
    }

    public ByteBuffer assemble(DataSource<Object> source)
    {
        // Only the state is handed to the source as its implementation object; the transaction is
        // not passed.
        return source.getValue(_state);
    }

    public UserState getState()
    {
        return _state;
    }

    public HttpTransaction getTransaction()
    {
        return _transaction;
    }

    private final UserState _state;
    private final HttpTransaction _transaction;
}
