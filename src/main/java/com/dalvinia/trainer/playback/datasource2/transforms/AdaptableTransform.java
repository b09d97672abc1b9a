package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform with variants, which picks the variant that produced a given output.
 */
public interface AdaptableTransform extends Transform
{
    /** The variant whose output looks like <code>output</code>; this transform if none fits better. */
    Transform adaptToOutput(ByteBuffer output) throws TransformationException;
}
