package com.novocode.naf.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Small stand-in for the NAF FramedComposite, written from its callers: a composite drawn with a
 * frame of the given SWT shadow style around its children.
 */
public class FramedComposite extends Composite
{
  private static final int FRAME = 2;

  public FramedComposite(Composite parent, int shadow_style)
  {
    super(parent, SWT.NONE);
    addPaintListener(e -> {
      Rectangle r = super.getClientArea();
      boolean in = (shadow_style & (SWT.SHADOW_IN | SWT.SHADOW_ETCHED_IN)) != 0;
      e.gc.setForeground(getDisplay().getSystemColor(in ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
      e.gc.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
      e.gc.setForeground(getDisplay().getSystemColor(in ? SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW : SWT.COLOR_WIDGET_NORMAL_SHADOW));
      e.gc.drawRectangle(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
    });
  }

  @Override
  public Rectangle getClientArea()
  {
    Rectangle r = super.getClientArea();
    return new Rectangle(r.x + FRAME, r.y + FRAME, Math.max(0, r.width - 2 * FRAME), Math.max(0, r.height - 2 * FRAME));
  }

  @Override
  public Rectangle computeTrim(int x, int y, int width, int height)
  {
    Rectangle t = super.computeTrim(x, y, width, height);
    return new Rectangle(t.x - FRAME, t.y - FRAME, t.width + 2 * FRAME, t.height + 2 * FRAME);
  }
}
