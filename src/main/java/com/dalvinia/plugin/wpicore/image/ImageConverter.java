/*
 * Copies an AWT image pixel by pixel into 24-bit direct-palette SWT image data, optionally with a
 * separate alpha channel. The caller's data is written into when its size, depth and alpha match,
 * which avoids a new allocation for repeated renders of the same size.
 */
package com.dalvinia.plugin.wpicore.image;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * Converts AWT images (as JFreeChart renders them) to SWT image data.
 */
public class ImageConverter
{
    /**
     * @param reuse image data of the same size to write into, or null
     * @param opaque whether the image's alpha is dropped
     * @return reuse when it could be written into, else new image data
     */
    public static ImageData convertToSWT(BufferedImage image, ImageData reuse, boolean opaque)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        ImageData data = reuse;
        // Reuse is refused for a different size, for a depth other than 24, or when alpha is
        // wanted but the data has none.
        if (data == null || data.width != width || data.height != height || data.depth != 24 || (!opaque && data.alphaData == null))
        {
            data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
            if (!opaque)
                data.alphaData = new byte[width * height];
        }
        int[] row = new int[width];
        for (int y = 0; y < height; y++)
        {
            // Reads one row at a time into a single reused buffer, each int packed as ARGB.
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++)
            {
                // The palette masks match getRGB's RGB layout, so the low 24 bits go in unchanged:
                // 0x80FF0000 stores 0xFF0000.
                data.setPixel(x, y, row[x] & 0xFFFFFF);
                // Alpha is the top byte, so 0x80FF0000 gives 0x80, stored row-major at y * width +
                // x.
                if (!opaque)
                    data.alphaData[y * width + x] = (byte) (row[x] >>> 24);
            }
        }
        return data;
    }
}
