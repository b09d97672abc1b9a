/*
 * Contract shared by every field in a parsed message tree. It covers navigation through parent and
 * children, the recorded value as raw and decoded text, and an identity that stays stable across
 * recordings. It also covers reading and replacing the data source that supplies the value at
 * replay. Implementations resolve sources against the message root by byte range, so setting one
 * field's source can change what overlapping fields report.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.List;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;

/**
 * A field of a recorded HTTP message (URL part, header, query or form field, cookie...), with the
 * source its value comes from at replay.
 */
public interface FieldFacade
{
    /**
     * Null for the message root, which has no parent.
     */
    FieldFacade getParent();

    List<? extends FieldFacade> getChildren();

    String getDisplayName();

    /** The recorded value, decoded, as text. */
    String getDisplayValue();

    /** The recorded value as it is in the message. */
    String getStringValue();

    /** Identifies the field within its message, the same for the same field of another recording. */
    String getLocalIdentity();

    Collection<FieldType> getTypes();

    boolean isType(FieldType type);

    /**
     * The source of the field's value; with <code>decoded</code> without the encoding the field
     * requires. Null when replaced regions cross the field's bounds.
     */
    @SuppressWarnings("rawtypes")
    DataSource getCurrentSource(boolean decoded);

    /** The recorded value as a source. */
    @SuppressWarnings("rawtypes")
    DataSource getRecordedSource();

    /**
     * Makes <code>source</code> the field's source; unless <code>disable_required_encoding</code>,
     * the value gets the encoding the field requires.
     *
     * @throws com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException on conflicts the handler can't resolve
     */
    @SuppressWarnings("rawtypes")
    void setSource(DataSource source, boolean disable_required_encoding, DataSourceReplacementConflictHandler handler);

    /**
     * The broadest source class the field accepts; the base implementation answers DataSource
     * itself.
     */
    @SuppressWarnings("rawtypes")
    Class<? extends DataSource> getSupportedDataSourceType();

    /** Whether the parser the user picks decides the field's sub-fields. */
    boolean respectsParserPreferences();
}
