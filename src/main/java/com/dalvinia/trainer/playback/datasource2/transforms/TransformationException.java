/*
 * A checked exception that a transform throws when it cannot process a value. It carries only a
 * message.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

/**
 * A value can't be transformed (e.g. it is not valid input of a decoder).
 */
public class TransformationException extends Exception
{
    public TransformationException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
