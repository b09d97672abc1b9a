/*
 * Lets callers learn which element classes a provider's content can contain.
 */
package com.dalvinia.jface.viewers;

import com.dalvinia.util.ClassSet;

/**
 * A content provider that tells which element types it can supply.
 */
public interface TypedContentProvider
{
    ClassSet<?> getElementTypes();
}
