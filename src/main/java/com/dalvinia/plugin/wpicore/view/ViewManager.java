/*
 * Hides and shows workbench views automatically to match the active editor, using a lazily created
 * singleton whose configuration is loaded on first use. setWorkbench registers the manager as a
 * part listener on each window's page as windows open. partActivated then compares the open views
 * with the per-editor lists from ViewManagerConfiguration and schedules hide and show updates
 * through AsyncUpdater. The other part callbacks do nothing.
 */
package com.dalvinia.plugin.wpicore.view;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.ViewUpdate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ViewManager implements IPartListener2
{

	private static ViewManager INSTANCE;

	public static boolean _debug_progress = DebugProperties.getDebugState ("ViewManager.progress");

	private IWorkbench _workbench;
	private ViewManagerConfiguration _config;
	/**
	 * Class of the last editor the layout was switched for; activating another editor of the same
	 * class is a no-op, so moving between two editors of one type does not re-run the layout.
	 */
	private Class _last_activated_view_class;

	public static ViewManager getInstance()
	{
		if (INSTANCE == null) 
		{
			INSTANCE = new ViewManager();
			// The configuration is read only here, together with the instance, so later edits to
			// the preferences file are not seen by this instance.
			INSTANCE._config = ViewManagerConfiguration.loadConfiguration();
		}
		
		return INSTANCE;
	}


	public void setWorkbench(IWorkbench workbench)
	{
		_workbench = workbench;
		// Only windows that open after this call get a part listener from here.
		_workbench.addWindowListener(new IWindowListener()
		{

			@Override
			public void windowActivated(IWorkbenchWindow window)
			{
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window)
			{
			}

			@Override
			public void windowClosed(IWorkbenchWindow window)
			{
			}

			@Override
			public void windowOpened(IWorkbenchWindow window)
			{
				// If the window has no page yet, registration waits until a page opens.
				if (window.getActivePage() != null)
				{
					window.getActivePage().addPartListener(ViewManager.this);
				}
				else
				{
					window.addPageListener(new IPageListener()
					{
						@Override
						public void pageActivated(IWorkbenchPage page)
						{
						}

						@Override
						public void pageClosed(IWorkbenchPage page)
						{
						}

						@Override
						public void pageOpened(IWorkbenchPage page)
						{
							page.addPartListener(ViewManager.this);
						}
					});
				}
			}
		});
	}

	public ErrorView showErrorView(HTTPTestCaseReplay replay)
	{
		// A null replay returns null without touching the workbench.
		if (replay == null)
			return null;

		try
		{
			IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
			ErrorView error_view = (ErrorView) window.getActivePage().showView ("com.dalvinia.plugin.wpicore.errors.ErrorView");
			if (error_view != null)
			{
				// The view is fed a TestcaseSelection directly with a null part, so it shows the
				// replay without needing a selection event from another part.
				TestcaseSelection selection = new TestcaseSelection(replay, null, "");
				error_view.selectionChanged(null, selection);
			}
			return error_view;
		}
		catch (PartInitException e)
		{
			Debug.log.out ("ViewManager.showErrorView()", e);
			return null;
		}
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef)
	{
		// With switching disabled in the configuration, the layout is never touched.
		if (! _config.isAutomaticViewSwitchingEnabled())
			return;

		IWorkbenchPart editor_part = partRef.getPart(false);
		if (! (editor_part instanceof IEditorPart))
			return;

		if (editor_part.getClass ().equals (_last_activated_view_class))
			return;
		
		// Non-editor parts such as views return above and leave the remembered class alone, so
		// activating a view and then the same editor again does nothing.
		_last_activated_view_class = editor_part.getClass ();

		String editor_id = ((IEditorPart) editor_part).getEditorSite().getId();
		IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
		List<String> visible_view_ids = new ArrayList<String>();

		for (IViewReference reference : window.getActivePage().getViewReferences())
		{
			// getView(true) restores each view so that its site id can be read.
			IViewPart view = reference.getView(true);
			String view_id = view.getViewSite().getId();

			// Ignored views are checked first, so they survive even when absent from the editor's
			// list; any other view not on that list is hidden, which is every non-ignored view
			// when the editor's list is null or empty.
			if (_config.isIgnoreView(view_id))
				continue;
			
			if (_config.isShowView(editor_id, view_id))
			{
				visible_view_ids.add(view_id);
				continue;
			}

			AsyncUpdater.getInstance().schedule(ViewUpdate.hideView(window, view));
		}

		// Example: activating LoadtestConfigEditor with SearchView, EnginesView and StatusView
		// open keeps StatusView (ignored) and EnginesView, hides SearchView, and schedules
		// ServersView to be shown because it is not in visible_view_ids.
		String[] views_to_show = _config.getViewsToShow(editor_id);
		if (views_to_show != null)
		{
			for (String view_id : views_to_show)
			{
				if (! visible_view_ids.contains(view_id))
				{
					AsyncUpdater.getInstance().schedule(ViewUpdate.showView(window, view_id));
				}
			}
		}

		return;
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef)
	{

	}

	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef)
	{

	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef)
	{

	}

	@Override
	public void partDeactivated(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef)
	{
	}

	@Override
	public void partInputChanged(IWorkbenchPartReference partRef)
	{
	}

}
