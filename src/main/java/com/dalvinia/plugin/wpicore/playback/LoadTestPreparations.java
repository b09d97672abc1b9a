package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentSimulator;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Tasks to prepare for a load test.
 */
public class LoadTestPreparations
{
  /**
   * The shell is fetched from the provider only when a dialog is shown, not when this object is
   * built.
   */
  public LoadTestPreparations( LoadProfile profile, IShellProvider sheller )
  {
    _profile = profile;
    _shelly = sheller;
  }

  protected Shell getShell()
  {
    return _shelly.getShell();
  }

  /**
   * Obtains approval from the user to launch
   *  new load engines, if that is required.
   * @return true if no new cloud engines are needed or the user approved
   *  their launch, otherwise false.
   */
  public boolean approveCloudEngineLaunch()
  {
    int cloud_engines = getAssignmentSimulationResult().getNewCloudEngines();
    // Zero new cloud engines needs no approval, so no dialog is shown.
    if (cloud_engines == 0)
    {
      return true;
    }

    ApproveCloudEngineLaunchDialog dialog =
      new ApproveCloudEngineLaunchDialog( getShell(), cloud_engines );
    int result = dialog.open();
    return result == Window.OK;
  }

  /**
   * The simulation is built and configured on the first call and then reused. Later changes to the
   * profile's engine assignment are not reflected.
   */
  protected EngineAssignmentSimulator getAssignmentSimulationResult()
  {
    if (_assignment_simulation == null)
    {
      _assignment_simulation = new EngineAssignmentSimulator( _profile );
      _assignment_simulation.configure( _profile.getEngineAssignmentConfiguration() );
    }
    return _assignment_simulation;
  }

  private EngineAssignmentSimulator _assignment_simulation;
  private final IShellProvider _shelly;
  protected final LoadProfile _profile;
}
