package com.dalvinia.util;

/**
 * A range of positions (characters or bytes) in some content: offset and length. S is the
 * content the region lies in, V what the region stands for.
 */
public interface Region<S, V>
{
    int getOffset();

    int getLength();
}
