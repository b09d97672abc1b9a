/*
 * Unchecked failure of a requested replacement; the conflict handler treats any instance other
 * than the region subclass as resolvable, except under NEVER_REPLACE.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A source could not be replaced as asked.
 */
public class DataSourceReplacementException extends RuntimeException
{
    public DataSourceReplacementException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
