package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: logs a failure and shows it in an error dialog.
 */
public class XViewerLog
{
  public static void logAndPopup(Class<?> source, Level level, Throwable error)
  {
    Logger.getLogger(source.getName()).log(level, error.toString(), error);
    Display display = Display.getCurrent();
    if (display != null)
      MessageDialog.openError(display.getActiveShell(), "XViewer", error.toString());
  }
}
