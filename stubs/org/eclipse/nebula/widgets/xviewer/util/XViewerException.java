package org.eclipse.nebula.widgets.xviewer.util;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: a failure reading or writing customizations.
 */
public class XViewerException extends Exception
{
  private static final long serialVersionUID = 1L;

  public XViewerException(String message)
  {
    super(message);
  }

  public XViewerException(Throwable cause)
  {
    super(cause);
  }
}
