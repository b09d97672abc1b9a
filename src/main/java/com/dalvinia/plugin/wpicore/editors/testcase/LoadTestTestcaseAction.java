/*
 * Action that opens the load-test configuration editor for the selected test case. If the last
 * replay was not successful, it first shows a dialog and stops unless the user agrees to go on. It
 * then reuses the newest load profile that already contains the test case, or creates one for it,
 * and opens the editor with a flag telling whether the profile is new. updateSelection enables the
 * action only while the application is idle, and for an HTTP test case only when the selection is
 * valid and is not a replay.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.playback.LoadTestNoReplaysDialog;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.swt.WPImageCache;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LoadTestTestcaseAction
extends PlaybackSelectionListenerAction
{
	public LoadTestTestcaseAction(int size)
	{
		super(TextFactory.getText("Load_Test"));
		WPImageCache images = WPImageCache.getInstance();
		// The size is passed to the image cache together with the icon name.
		setImageDescriptor(images.getImageDescriptor(size, "load-test.png"));
	}

	@Override
	public void run()
	{
		ITestcase testcase = getTestcaseSelection().getITestcase();
		if( !testcase.lastReplayIsSuccessful() )
		{
			LoadTestNoReplaysDialog dialog = new LoadTestNoReplaysDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), Collections.singleton(testcase.getName()));
			dialog.setBlockOnOpen(true);
			dialog.open();

			// Declining ends run before any profile is looked up or created.
			if( !dialog.isOkToTest() )
				return;
		}

		LoadProfile profile = findTargetLoadProfile();
		// isnew tells the editor that the profile was just created here.
		boolean isnew = profile == null;
		if( isnew )
			profile = RepositoryTools.createNewLoadProfile(getTestcaseSelection().getRepository(),
						Collections.singleton(getTestcaseSelection().getITestcase()));
		try
		{
			EditorManager.getInstance().openLoadtestConfigEditor(
								getTestcaseSelection().getRepository(), profile, isnew);
		}
		catch( PartInitException pie )
		{
			Debug.log.out("LoadTestTestcaseAction - unable to open load configuration editor", pie);
			IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie);
			ErrorDialog.openError(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null, status);
		}
	}

	private LoadProfile findTargetLoadProfile()
	{
		List<LoadProfile> profiles = getTestcaseSelection().getRepository().getProfileList();
		// Walks backward from the end, so the last-listed matching profile wins; with profiles A
		// and B that both contain the test case, B is returned.
		ListIterator<LoadProfile> li = profiles.listIterator(profiles.size());
		while( li.hasPrevious() )
		{
			LoadProfile lp = li.previous();
			for( LoadProfileEntry lpe : lp.getEntries() )
			{
				// Matches by identity, so only entries holding this same ITestcase instance count.
				if( lpe.getITestcase() == getTestcaseSelection().getITestcase() )
					return lp;
			}
		}

		// Returning null makes run create a new profile.
		return null;
	}

	@Override
	public boolean updateSelection(IStructuredSelection selection)
	{
		if( AppStateMonitor.getInstance().getState() != AppState.IDLE )
			return false;

		// Selections that are not HTTP test cases use the real-browser validity check instead.
		if( getHTTPTestcaseSelection() != null )
			return isCurrentTestcaseSelectionValid() && !getHTTPTestcaseSelection().isReplay();
		else
			return isCurrentRealBrowserSelectionValid();
	}
}
