package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;

/**
 * The view that hosts content viewers: it lends them its beautify action and tracks their
 * controls (for find/replace).
 */
public interface IContentView
{
    /** The view's beautify action, or null when formatting is not available. */
    IBeautifyAction getBeautifyAction();

    /** Called once the control of a viewer has been created. */
    void attachControlListeners(TypedContentViewer viewer, Control viewerControl);

    /** The check action saying whether rendered content may use resources hidden from the page. */
    IAction getShowHiddenResourcesAction();
}
