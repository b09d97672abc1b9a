/*
 * Starts a recording through RecordingStarter, passing whether to show the options dialog and a
 * repository taken from the selection. Whether the action is enabled depends only on the
 * application being idle, not on what is selected.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.actions.AppStateAction;
import com.dalvinia.plugin.wpicore.recording.RecordingStarter;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Starts recording a new testcase into the selected item's repository (else the first open one,
 * else the default repository); enabled while nothing else runs.
 */
public class NewRecordingAction extends AppStateAction
{
    /**
     * @param show_options_dialog true to ask for browser, name and repository first.
     */
    public NewRecordingAction(int icon_size, boolean show_options_dialog)
    {
        super(TextFactory.getText("Recording..."));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(icon_size, "record.png"));
        _show_options_dialog = show_options_dialog;
        // Works out the enabled state at once, instead of waiting for a change to trigger
        // updateSelection.
        setEnabled(updateSelection(getStructuredSelection()));
    }


    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        // The selection argument is ignored; only the application state counts.
        return AppStateMonitor.getInstance().getState() == AppState.IDLE;
    }


    @Override
    public void run()
    {
        new RecordingStarter().startRecording(_show_options_dialog, getSelectedRepository());
    }


    private Repository getSelectedRepository()
    {
        IStructuredSelection selection = getStructuredSelection();
        // A repository element selection names its repository directly and takes precedence over
        // the loop below.
        if (selection instanceof IRepositoryElementSelection)
            return ((IRepositoryElementSelection)selection).getRepository();
        for (Object element : selection.toList())
        {
            // The first resource that has a repository decides and resources without one are
            // skipped; null is returned when none has one.
            if (element instanceof NavigatorResource && ((NavigatorResource<?>)element).getRepository() != null)
                return ((NavigatorResource<?>)element).getRepository();
        }
        return null;
    }


    private final boolean _show_options_dialog;
}
