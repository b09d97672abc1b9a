/*
 * Lists a message's header lines and lets a new header be inserted as a zero-length replacement at
 * a header boundary of the root's source.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;

/**
 * The headers of a message, each a name/value pair.
 */
public class HeaderSetFacade extends ListFieldFacade
{
    HeaderSetFacade(HttpMessageFieldFacade root, String identity, int offset, int length)
    {
        super(root, root, "Headers", identity, offset, length, false);
    }

    /**
     * Adds a header before the header at <code>index</code> (after the last one when index is the
     * number of headers); <code>source</code> gives the whole header line with its CRLF.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void insertChild(int index, DataSource source)
    {
        // With no headers the insertion goes at the start of the header block; before an existing
        // header it goes at that header's offset.
        int offset = getOffset();
        if (index < _children.size())
            offset = ((BaseBinaryFieldFacade)_children.get(index)).getOffset();
        else if (!_children.isEmpty())
        {
            BaseBinaryFieldFacade last = (BaseBinaryFieldFacade)_children.get(_children.size() - 1);
            // After the last header the offset skips that header's CRLF, so a last header at
            // offset 30 of length 20 puts the new line at 52.
            offset = last.getOffset() + last.getLength() + 2;
        }
        try
        {
            getRoot().setSourceAt(offset, 0, source, DataSourceReplacementConflictHandler.INSERT_BEFORE);
        }
        catch (DataSourceReplacementException e)
        {
            // If the handler cannot insert before an existing replacement at that point, the
            // insertion is retried after it.
            getRoot().setSourceAt(offset, 0, source, DataSourceReplacementConflictHandler.INSERT_AFTER);
        }
    }
}
