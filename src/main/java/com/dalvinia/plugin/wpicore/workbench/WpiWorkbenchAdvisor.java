/*
 * Configures the workbench for this program. The first window opens on PERSPECTIVE_ID with a cool
 * bar, status line and progress indicator, and gets a fixed menu bar of Edit, Window and Help
 * built by an anonymous action bar advisor. After start-up the welcome page is requested unless a
 * restored editor already shows it. A window opened without restored state shows the help view.
 */
package com.dalvinia.plugin.wpicore.workbench;

import com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens the workbench window on the program's perspective.
 */
public class WpiWorkbenchAdvisor extends WorkbenchAdvisor
{
    /** The id of {@code PeltaNorPerspective}. */
    public static final String PERSPECTIVE_ID = "com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective";

    /**
     * The perspective a window opens on when there is no saved layout to restore.
     */
    public String getInitialWindowPerspectiveId()
    {
        return PERSPECTIVE_ID;
    }

    /** Shows the welcome page when the user keeps it on at start-up. */
    public void postStartup()
    {
        // a welcome page restored with the other editors is not opened a second time
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Without an active window or page the scan is skipped, and WPWelcomeEditor.startup always
        // runs.
        if (window != null && window.getActivePage() != null)
            for (IEditorReference editor : window.getActivePage().getEditorReferences())
                if (WPWelcomeEditor.ID_EDITOR.equals(editor.getId()))
                    return;
        WPWelcomeEditor.startup();
    }

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
    {
        // These settings apply to the window about to be created, so they must be set before the
        // window advisor is returned.
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        return new WorkbenchWindowAdvisor(configurer)
        {
            // True only when the window was rebuilt from saved state; the platform calls
            // postWindowRestore before postWindowOpen, so the flag is set in time.
            private boolean _restored;

            public void postWindowRestore()
            {
                _restored = true;
            }

            /** A new window shows the perspective's help view: the platform hides it behind the help's sticky placeholder. */
            public void postWindowOpen()
            {
                // Skipped for restored windows so that a layout the user saved is not changed; a
                // failure to open the view is only logged, and the window still opens.
                if (!_restored)
                    try
                    {
                        getWindowConfigurer().getWindow().getActivePage().showView("org.eclipse.help.ui.HelpView");
                    }
                    catch (PartInitException e)
                    {
                        Debug.log.out("WpiWorkbenchAdvisor.postWindowOpen()", e);
                    }
            }

            public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars)
            {
                return new ActionBarAdvisor(bars)
                {
                    private IAction _preferences;
                    private IAction[] _edit_actions;

                    // The platform calls makeActions before fillMenuBar, so both fields are set
                    // when the menus are built; register ties each action to the window's key
                    // bindings and disposes it with the advisor.
                    protected void makeActions(IWorkbenchWindow window)
                    {
                        _preferences = ActionFactory.PREFERENCES.create(window);
                        register(_preferences);
                        // the Edit menu's entries run the handlers the navigator and editors set
                        ActionFactory[] edit = {ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT, ActionFactory.COPY,
                            ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.RENAME, ActionFactory.PROPERTIES};
                        // One action per factory, in the order of the edit array, which is also
                        // the order of the Edit menu's entries.
                        _edit_actions = new IAction[edit.length];
                        for (int i = 0; i < edit.length; i++)
                        {
                            _edit_actions[i] = edit[i].create(window);
                            register(_edit_actions[i]);
                        }
                    }

                    // Menus are added left to right: the additions group for action-set menus,
                    // then Edit, Window and Help; the M_EDIT, M_WINDOW and M_HELP ids let
                    // contributions find these menus by path.
                    protected void fillMenuBar(IMenuManager menu_bar)
                    {
                        // menus of the action sets in plugin.xml go here
                        menu_bar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
                        MenuManager edit_menu = new MenuManager(TextFactory.getText("WpiWorkbenchAdvisor.edit_menu"), IWorkbenchActionConstants.M_EDIT);
                        for (IAction action : _edit_actions)
                            edit_menu.add(action);
                        // text editors (e.g. an engine log) put their find actions here
                        edit_menu.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
                        menu_bar.add(edit_menu);
                        MenuManager window_menu = new MenuManager(TextFactory.getText("WpiWorkbenchAdvisor.window_menu"), IWorkbenchActionConstants.M_WINDOW);
                        MenuManager views_menu = new MenuManager(TextFactory.getText("WpiWorkbenchAdvisor.show_view_menu"));
                        // The shortlist item needs the window; it is taken from the configurer
                        // because the window passed to makeActions is not kept.
                        views_menu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(getActionBarConfigurer().getWindowConfigurer().getWindow()));
                        window_menu.add(views_menu);
                        window_menu.add(_preferences);
                        menu_bar.add(window_menu);
                        // the welcome action set adds its entry here
                        MenuManager help_menu = new MenuManager(TextFactory.getText("WpiWorkbenchAdvisor.help_menu"), IWorkbenchActionConstants.M_HELP);
                        help_menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
                        menu_bar.add(help_menu);
                    }
                };
            }
        };
    }
}
