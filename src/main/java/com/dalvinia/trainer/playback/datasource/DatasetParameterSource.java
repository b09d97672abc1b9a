/*
 * Data source for one dataset field, resolved on every read against the virtual user's current row
 * through the state's parameter provider. Equality and hashing use only the ParamID, so two
 * sources for the same field are equal whatever their metadata. withParamID keeps the metadata
 * while pointing at a different field.
 */
package com.dalvinia.trainer.playback.datasource;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.webperfcenter.param.ParamID;

/**
 * A field of a dataset: the value of the virtual user's current row.
 */
public class DatasetParameterSource implements VUStateDataSource
{
    public DatasetParameterSource(DataSourceInitializer init, ParamID param)
    {
        this(init.createMetaData(), param);
    }

    private DatasetParameterSource(DataSourceMetaData meta, ParamID param)
    {
        _meta = meta;
        _param = param;
    }

    /** The same source reading another dataset field (after a rename). */
    public DatasetParameterSource withParamID(ParamID param)
    {
        return new DatasetParameterSource(_meta, param);
    }

    public ByteBuffer getValue(Object implementation)
    {
        // Requires the state to have a parameter provider; the provider's bytes are wrapped
        // read-only, not copied.
        return ByteBuffer.wrap(VUStateDataSource.stateOf(implementation).getParameterProvider().getValue(_param)).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public ParamID getParamID()
    {
        return _param;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DatasetParameterSource && ((DatasetParameterSource)o)._param.equals(_param);
    }

    @Override
    public int hashCode()
    {
        return _param.hashCode();
    }

    @Override
    public String toString()
    {
        return _param.getDataset() + "." + _param.getField();
    }

    private final DataSourceMetaData _meta;
    private final ParamID _param;
    private static final long serialVersionUID = 1L;
}
