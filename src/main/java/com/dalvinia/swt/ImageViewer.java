/*
 * Turns image data into an Image that it owns, paints it at the top left and sizes itself to it.
 * Each new data, and the disposal of the viewer, frees the previous Image.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows image data at its natural size; the image is freed with the viewer.
 */
public class ImageViewer extends Canvas
{
    public ImageViewer(Composite parent)
    {
        super(parent, SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, e ->
        {
            if (_image != null)
                e.gc.drawImage(_image, 0, 0);
        });
        // Passing null frees the image when the viewer goes away.
        addListener(SWT.Dispose, e -> setImageData(null));
    }

    public void setImageData(ImageData data)
    {
        if (_image != null)
            _image.dispose();
        // The Image is created on the viewer's display; null data leaves the viewer empty, with a
        // size of 0 by 0.
        _image = data == null ? null : new Image(getDisplay(), data);
        // Redraw is skipped once the widget is disposed.
        if (!isDisposed())
            redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Point size = _image == null ? new Point(0, 0) : new Point(_image.getBounds().width, _image.getBounds().height);
        return new Point(wHint == SWT.DEFAULT ? size.x : wHint, hHint == SWT.DEFAULT ? size.y : hHint);
    }

    private Image _image;
}
