/*
 * An image button with the help icon and a localized "Help" tooltip. Selecting it asks the
 * workbench help system to display the help for the context id given at construction.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * A small help button that opens the help of a context id.
 */
public class ContextHelpButton extends ImageButton
{
    public ContextHelpButton(Composite parent, final String context_id)
    {
        super(parent, WPImageCache.getInstance().getImage(WPImageCache.HELP));
        setToolTipText(TextFactory.getText("Help"));
        addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The listener captures context_id, so the help shown never changes after the
                // button is built.
                PlatformUI.getWorkbench().getHelpSystem().displayHelp(context_id);
            }
        });
    }
}
