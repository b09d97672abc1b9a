/*
 * Keeps a browser screenshot as PNG bytes that survive serialization, next to SWT thumbnail images
 * set by the display that are not serialized.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;

import org.eclipse.swt.graphics.Image;

/** A screenshot of the browser, kept as its PNG bytes; thumbnails are made by the display. */
public class ScreenShot implements Serializable
{
    public ScreenShot(byte[] png)
    {
        _png = png;
    }

    /** The PNG bytes; null when there are none. */
    public byte[] getFullScreenshot()
    {
        // An empty array is reported as null too, so callers need test only for null.
        return _png != null && _png.length > 0 ? _png : null;
    }

    public Image getThumbnail()
    {
        return _thumbnail;
    }

    public void setThumbnail(Image image)
    {
        _thumbnail = image;
    }

    /** Keeps the greyed thumbnail the display made, with the screenshot. */
    public void setLightThumbnail(Image image)
    {
        _light_thumbnail = image;
    }

    private static final long serialVersionUID = 1L;

    private final byte[] _png;
    /**
     * Transient, so after deserialization the thumbnails are null until the display sets them
     * again.
     */
    private transient Image _thumbnail;
    private transient Image _light_thumbnail;
}
