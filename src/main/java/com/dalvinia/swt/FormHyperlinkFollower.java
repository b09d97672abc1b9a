/*
 * A single shared listener with no state that opens an activated link's href in the workbench's
 * external browser.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;

import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * Opens the target of a forms hyperlink (its href) in the workbench's external browser, or in
 * the system's program for it when the workbench cannot.
 */
public class FormHyperlinkFollower extends HyperlinkAdapter
{
    public static final FormHyperlinkFollower INSTANCE = new FormHyperlinkFollower();

    @Override
    public void linkActivated(HyperlinkEvent e)
    {
        Object href = e.getHref();
        // A link with no href does nothing.
        if (href == null)
            return;
        try
        {
            // The href is turned into text, so any object whose toString gives a URL works.
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new java.net.URL(href.toString()));
        }
        catch (Exception ex)
        {
            Debug.log.out("FormHyperlinkFollower - opening " + href + " with the system", ex);
            Program.launch(href.toString());
        }
    }
}
