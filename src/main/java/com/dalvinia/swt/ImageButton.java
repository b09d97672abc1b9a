/*
 * Draws one of three images on a canvas and turns a left click into selection events. The paint
 * listener asks currentImage, which prefers the disabled image while disabled, then the hover
 * image while hovered, then the normal one. setEnabled and setHover redraw so the change shows at
 * once. Hover tracking starts only after enableHover. The button never disposes its images.
 */
package com.dalvinia.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A borderless button drawn as an image, with optional disabled and hover images. A click
 * (mouse released over the button) notifies the selection listeners.
 */
public class ImageButton extends Canvas
{
    public ImageButton(Composite parent, Image image)
    {
        this(parent, image, null, null);
    }

    public ImageButton(Composite parent, Image image, Image disabled)
    {
        this(parent, image, disabled, null);
    }

    public ImageButton(Composite parent, Image image, Image disabled, Image hover)
    {
        super(parent, SWT.NONE);
        _image = image;
        _disabled = disabled;
        _hover_image = hover;
        addListener(SWT.Paint, e ->
        {
            Image img = currentImage();
            // A disposed image is skipped, leaving the button blank.
            if (img != null && !img.isDisposed())
                e.gc.drawImage(img, 0, 0);
        });
        addListener(SWT.MouseUp, e ->
        {
            // Only button 1 released inside the button counts, so pressing and then dragging off
            // cancels the click.
            if (e.button == 1 && isEnabled() && new Rectangle(0, 0, getSize().x, getSize().y).contains(e.x, e.y))
                fireSelected(e);
        });
    }

    /** Shows the hover image while the mouse is over the button. */
    public void enableHover()
    {
        // Each call registers another pair of listeners.
        addListener(SWT.MouseEnter, e -> setHover(true));
        addListener(SWT.MouseExit, e -> setHover(false));
    }

    public void addSelectionListener(SelectionListener listener)
    {
        _listeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Image img = _image != null && !_image.isDisposed() ? _image : null;
        // Without a usable normal image, the button asks for 16 by 16.
        Rectangle b = img == null ? new Rectangle(0, 0, 16, 16) : img.getBounds();
        return new Point(wHint == SWT.DEFAULT ? b.width : wHint, hHint == SWT.DEFAULT ? b.height : hHint);
    }

    private Image currentImage()
    {
        if (!isEnabled() && _disabled != null)
            return _disabled;
        if (_hover && _hover_image != null)
            return _hover_image;
        return _image;
    }

    private void setHover(boolean hover)
    {
        _hover = hover;
        redraw();
    }

    private void fireSelected(Event e)
    {
        // The event is retargeted to the button so that listeners see it as the source.
        e.widget = this;
        SelectionEvent se = new SelectionEvent(e);
        // Listeners run on a copy of the list, so one may add listeners while it is being
        // notified.
        for (SelectionListener l : new ArrayList<SelectionListener>(_listeners))
            l.widgetSelected(se);
    }

    private final Image _image;
    private final Image _disabled;
    private final Image _hover_image;
    private boolean _hover;
    private final List<SelectionListener> _listeners = new ArrayList<SelectionListener>();
}
