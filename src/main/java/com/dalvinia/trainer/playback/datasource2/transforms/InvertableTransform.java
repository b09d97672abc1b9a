/*
 * Marks a transform whose effect can be reversed; invert returns the transform that reverses it.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform that can be undone (an encoder and its decoder).
 */
public interface InvertableTransform extends Transform
{
    Transform invert();
}
