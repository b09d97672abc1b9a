/*
 * Carries one structural or content change from a composite to its listeners. Add and remove
 * targets are normalised to iComposite so tree code can always cast them.
 */
package com.webperfcenter.model;

import java.util.EventObject;

/**
 * A change in an {@link iComposite} (the source). For {@link #ADDED} and {@link #REMOVED} the
 * target is the element, as an iComposite (a child that is not one is wrapped in a
 * {@link CompositeWrapper}), and the index its position; for {@link #CHANGED} the target is what
 * changed and the index may be null.
 */
public class CompositeEvent extends EventObject
{
    public static final int ADDED = 0;
    public static final int REMOVED = 1;
    public static final int CHANGED = 4;

    public CompositeEvent(Object source, int type, Object target, Integer index)
    {
        super(source);
        _type = type;
        // A null target stays null, and CHANGED targets are never wrapped, whatever their type.
        _target = (type == ADDED || type == REMOVED) && target != null && !(target instanceof iComposite) ? new CompositeWrapper<Object>(target) : target;
        _index = index;
    }

    public int getEventType()
    {
        return _type;
    }

    public Object getTarget()
    {
        return _target;
    }

    /**
     * @return the position of the added or removed element, or null when not known.
     */
    public Integer getIndex()
    {
        return _index;
    }

    private final int _type;
    /**
     * The target is transient, so after deserialization getTarget returns null.
     */
    private final transient Object _target;
    private final Integer _index;
    private static final long serialVersionUID = 1L;
}
