/*
 * Produces a washed-out grayscale copy of the source image for SWT. Each pixel's luminance is
 * computed from its RGB, pulled halfway toward white, and written to a new ARGB image that keeps
 * the original alpha. That image is then converted into an SWT Image on the operation's display.
 */
package com.dalvinia.swt.image;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Makes a lightened grayscale copy of an image (halfway between its gray level and white).
 */
public class CreateGrayscaleOperation extends ImageOperation
{
    public CreateGrayscaleOperation(Object original, Display display)
    {
        super(original, display);
    }

    @Override
    public Image processImage()
    {
        BufferedImage src = getSourceAsBufferedImage();
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++)
            {
                int argb = src.getRGB(x, y);
                // Weighted luminance with weights 30, 59 and 11 summing to 100, so the result
                // stays in 0..255; e.g. pure red (255,0,0) gives 7650 / 100 = 76.
                int gray = (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
                // Averaging with 255 maps gray 0..255 onto 127..255, so no pixel ends up darker
                // than mid-gray; e.g. 76 becomes 331 / 2 = 165.
                int light = (gray + 255) / 2;
                // The source alpha byte is kept unchanged, and the lightened level goes into all
                // three colour channels.
                out.setRGB(x, y, (argb & 0xFF000000) | (light << 16) | (light << 8) | light);
            }
        return new Image(_display, com.dalvinia.swt.SwtUtils.convertToSWT(out));
    }
}
