/*
 * Yes/no prompt built on RememberChoiceDialog under its own choice key; the OK action calls
 * showReport on the listener given to the constructor.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

public class ShowLoadtestReportDialog extends RememberChoiceDialog
{
  public ShowLoadtestReportDialog(Shell s, LoadtestResultsPanelListener listener)
  {
    super(s, "c.w.p.w.e.l.LoadtestCompleteDialog");
    _listener = listener;

  }

  @Override
  protected void performOkAction()
  {
    _listener.showReport();
  }

  @Override
  protected boolean isYesNo()
  {
    return true;
  }

  @Override
  protected int getDefaultMessageType()
  {
    return 1;
  }

  private LoadtestResultsPanelListener _listener;
}
