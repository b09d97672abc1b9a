package com.dalvinia.plugin.wpicore.compare.diff;

import org.eclipse.compare.ITypedElement;

/**
 * A side of a transaction comparison (headers, content or a field of a message) that can tell
 * whether another element holds the same bytes.
 */
public interface IMessageElement extends ITypedElement
{
    boolean hasEqualContent(IMessageElement other);
}
