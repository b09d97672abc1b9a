/*
 * Scales the source image down to fit a bounding box fixed at construction, keeping its aspect
 * ratio. It draws the source with bilinear interpolation onto a new ARGB image and wraps the
 * result as an SWT Image on the operation's display.
 */
package com.dalvinia.swt.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Scales an image down, keeping its proportions, to fit within a width and height.
 */
public class CreateThumbnailOperation extends ImageOperation
{
    public CreateThumbnailOperation(Object original, Display display, int width, int height)
    {
        super(original, display);
        _width = width;
        _height = height;
    }

    @Override
    public Image processImage()
    {
        BufferedImage src = getSourceAsBufferedImage();
        // The smaller of the two axis ratios sets the scale, and the cap at 1 means small images
        // are never enlarged; e.g. a 400x200 source in a 100x100 box gives min(0.25, 0.5) = 0.25.
        double scale = Math.min(1.0, Math.min((double) _width / src.getWidth(), (double) _height / src.getHeight()));
        // Rounds to the nearest pixel and never goes below 1, so a very wide or tall source still
        // yields a drawable image; the 400x200 example becomes 100x50.
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        // Releases the graphics context once drawing is done, before the pixels are converted.
        g.dispose();
        return new Image(_display, SwtUtils.convertToSWT(out));
    }

    private final int _width;
    private final int _height;
}
