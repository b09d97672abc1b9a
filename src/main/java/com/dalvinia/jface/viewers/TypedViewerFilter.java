/*
 * Splits filtering by type: elements of the given class go to selectType already cast, and all
 * others get the fixed answer from the constructor.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A viewer filter that decides only on elements of one type; others pass or not as configured.
 */
public abstract class TypedViewerFilter<T> extends ViewerFilter
{
    public TypedViewerFilter(Class<T> type, boolean select_other_types)
    {
        _type = type;
        _select_others = select_other_types;
    }

    @Override
    public final boolean select(Viewer viewer, Object parent, Object element)
    {
        // A null element is never an instance, so it gets the answer set for other types.
        if (_type.isInstance(element))
            return selectType(viewer, parent, _type.cast(element));
        return _select_others;
    }

    protected abstract boolean selectType(Viewer viewer, Object parent, T element);

    private final Class<T> _type;
    private final boolean _select_others;
}
