package com.dalvinia.plugin.wpicore.workbench;

import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.plugin.wpicore.wizards.DNSLookupLauncher;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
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

    public String getInitialWindowPerspectiveId()
    {
        return PERSPECTIVE_ID;
    }

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
    {
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        return new WorkbenchWindowAdvisor(configurer)
        {
            public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars)
            {
                return new ActionBarAdvisor(bars)
                {
                    private IAction _preferences;
                    private IAction _dns_lookup;

                    protected void makeActions(IWorkbenchWindow window)
                    {
                        _preferences = ActionFactory.PREFERENCES.create(window);
                        register(_preferences);
                        _dns_lookup = new ActionDelegateWrapper(new DNSLookupLauncher());
                        _dns_lookup.setText("DNS Lookup...");
                    }

                    protected void fillMenuBar(IMenuManager menu_bar)
                    {
                        // menus of the action sets in plugin.xml go here
                        menu_bar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
                        MenuManager window_menu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
                        window_menu.add(_preferences);
                        MenuManager tools_menu = new MenuManager("&Tools", "com.dalvinia.plugin.wpicore.toolsMenu");
                        tools_menu.add(_dns_lookup);
                        menu_bar.add(tools_menu);
                        menu_bar.add(window_menu);
                    }
                };
            }
        };
    }
}
