package com.dalvinia.swt;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Widget;

/**
 * Dispose listener that disposes an arbitrary resource, such as an image,
 * font, or color, when the widget it is attached to is disposed.
 *
 */
public class ResourceDisposer
    implements DisposeListener
{
    private final Resource _resource;
    /**
     * Null is rejected here, when the listener is registered, not later when the widget is
     * disposed.
     */
    private ResourceDisposer(Resource resource)
    {
        if (resource==null)
        {
            throw new NullPointerException();
        }
        this._resource = resource;
    }
    /**
     * Disposes the resource passed to the constructor when the widget on which
     * this is a dispose listener is disposed.
     */
    public void widgetDisposed(DisposeEvent e)
    {
        // Skips a resource that was already disposed elsewhere.
        if (!_resource.isDisposed())
        {
            _resource.dispose();
        }
    }
    /**
     * The resource is disposed only when this widget is disposed, so do not share it with widgets
     * that outlive this one.
     */
    public static void disposeWithWidget(Resource resource, Widget widget)
    {
        widget.addDisposeListener(new ResourceDisposer(resource));
    }
}
