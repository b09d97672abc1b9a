/*
 * Base wizard whose constructor sets the 32-pixel logo as the default page image, which is used by
 * any page that has no image of its own.
 */
package com.dalvinia.jface;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the application's wizards: the product logo as default page image.
 */
public abstract class WpiWizard extends Wizard
{
    protected WpiWizard()
    {
        setDefaultPageImageDescriptor(WPImageCache.getInstance().getImageDescriptor(WPImageCache.LOGO_32));
    }
}
