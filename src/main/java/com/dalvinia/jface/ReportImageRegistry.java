package com.dalvinia.jface;

import com.dalvinia.WpiUtils;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Bundle;

/**
 * Image IDs are the file names under config/reports in the utilities bundle.
 */
public class ReportImageRegistry
{
	/** ID for the "pass" image. */
	public static final String PASS = "pass.gif";
	/** ID for the "fail" image. */
	public static final String FAIL = "fail.gif";
	
	/**
	 * New image registry with common report images, associated with the given
	 * control.
	 */
	public static ImageRegistry createRegistry(Control ctrl)
	{
		// Resources are tied to the control, so its images are released when the control is
		// disposed.
		LocalResourceManager resources = new LocalResourceManager(
			JFaceResources.getResources(ctrl.getDisplay()),
			ctrl);
		ImageRegistry registry = new ImageRegistry(resources);
		populateRegistry(registry);
		return registry;
	}
	
	/**
	 * Adds reporting images to the passed in registry.
	 */
	private static void populateRegistry(ImageRegistry images)
	{
		Bundle utils_bundle = WpiUtils.getDefault().getBundle();

		addImage(images, utils_bundle, PASS);
		addImage(images, utils_bundle, FAIL);
	}
	
	private static void addImage(ImageRegistry registry, Bundle bundle, String image)
	{
		URL imgurl = bundle.getEntry("/config/reports/" + image);
		// A missing file is skipped without error. Looking up that ID in the registry then finds
		// nothing.
		if(imgurl != null)
			registry.put(image, ImageDescriptor.createFromURL(imgurl));
	}
}
