package com.novocode.naf.swt.custom;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Small stand-in for the NAF LiveSashForm, written from its callers: a plain SWT SashForm whose
 * child borders widen the sash between the children.
 */
public class LiveSashForm extends SashForm
{
  public LiveSashForm(Composite parent, int style)
  {
    super(parent, style);
  }

  /** Keeps {@code border} pixels of space beside {@code child}. */
  public void setChildBorder(Control child, int border)
  {
    if (border > getSashWidth())
      setSashWidth(border);
  }
}
