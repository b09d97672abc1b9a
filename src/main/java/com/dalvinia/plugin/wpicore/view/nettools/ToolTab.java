/*
 * Base for a network tool tab: subclasses supply the tab's label, tool tip, optional image and
 * body controls.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** One tool of the {@link NetworkToolsView}, shown as a tab. */
public abstract class ToolTab
{
	/**
	 * Text shown on the tab.
	 */
	public abstract String getName();

	public abstract String getToolTip();

	/** The tab's image, or <code>null</code>. */
	public abstract Image getImage();

	/** Makes the tool's controls in the tab folder. */
	public abstract Control createBody(Composite parent);
}
