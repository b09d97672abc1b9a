/*
 * Keeps a ScrolledComposite's minimum scroll size in step with its width: on every resize the
 * content's preferred height is computed for the current client width, so only vertical scrolling
 * is ever needed.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A scrolled composite that recomputes its content's minimum size for the current width whenever
 * it is resized, so wrapped content scrolls vertically only.
 */
public class SelfAdjustingScrolledComposite extends ScrolledComposite
{
    public SelfAdjustingScrolledComposite(Composite parent, int style)
    {
        super(parent, style);
        addListener(SWT.Resize, e -> adjust());
    }

    private void adjust()
    {
        Control content = getContent();
        // If there is no content yet, or it is already gone during disposal, there is nothing to
        // measure.
        if (content == null || content.isDisposed())
            return;
        Rectangle area = getClientArea();
        setMinSize(content.computeSize(area.width, SWT.DEFAULT));
    }
}
