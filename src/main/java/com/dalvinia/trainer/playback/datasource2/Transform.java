/*
 * Contract for byte conversions: transform returns the result in a buffer and must leave the given
 * buffer unchanged; bad input is reported as TransformationException.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

/**
 * Turns a value into another (an encoding, a digest...).
 */
public interface Transform extends Serializable
{
    String getName();

    /** The transformed value; does not change the given buffer. */
    ByteBuffer transform(ByteBuffer value) throws TransformationException;
}
