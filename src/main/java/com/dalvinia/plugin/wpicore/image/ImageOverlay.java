/*
 * Combines icon descriptors so that a small overlay marks the bottom-right corner of a base icon.
 */
package com.dalvinia.plugin.wpicore.image;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;

/**
 * Icons drawn over other icons.
 */
public class ImageOverlay
{
    /** @return base with overlay drawn small in its bottom-right corner. */
    public static ImageDescriptor createCornerOverlay(ImageDescriptor base, ImageDescriptor overlay)
    {
        // Returns a descriptor, so no image is created until one is requested from it.
        return new DecorationOverlayIcon(base, overlay, IDecoration.BOTTOM_RIGHT);
    }
}
