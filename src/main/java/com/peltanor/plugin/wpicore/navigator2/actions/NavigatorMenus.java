/*
 * Builds the navigator's menus and toolbars from repository and creation actions. Menu entries use
 * 16-pixel icons and toolbar buttons use 24-pixel ones. The toolbar's New, Open and Save buttons
 * carry drop-down menus through MenuManagerMenuCreator. Most actions pass through the given
 * ActionContributionItemFactory before being added.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class NavigatorMenus
{
    /**
     * Returns a fresh MenuManager on each call, so the toolbar's New drop-down gets its own action
     * instances. The repository entry is added directly, while the other entries go through
     * factory.wrap.
     */
    public static MenuManager createNewMenu(ActionContributionItemFactory factory)
    {
        MenuManager menu = new MenuManager(TextFactory.getText("New")); //$NON-NLS-1$
        menu.add(new NewRepositoryFileAction(16));
        menu.add(new Separator());
        menu.add(factory.wrap(new NewRecordingAction(16, true)));
        menu.add(factory.wrap(new NewBrowserTestcaseAction()));
        menu.add(factory.wrap(new NewTestcaseFromUrlsAction()));
        menu.add(factory.wrap(new NewEmptyTestcaseAction()));
        menu.add(factory.wrap(new NewDataSetAction()));
        menu.add(factory.wrap(new NewLoadConfigurationAction()));
        return menu;
    }


    public static void createRepositoryFileMenuItems(IContributionManager menu, ActionContributionItemFactory factory)
    {
        // OpenRepositoryFileAction is added unwrapped. The two save entries differ only in their
        // boolean argument.
        menu.add(new OpenRepositoryFileAction(16));
        menu.add(factory.wrap(new SaveRepositoryFileAction(false, 16)));
        menu.add(factory.wrap(new SaveRepositoryFileAction(true, 16)));
        menu.add(factory.wrap(new CloseRepositoryFileAction(16)));
    }
    

    public static void fillNavigatorToolbar(IToolBarManager toolbar, ActionContributionItemFactory factory)
    {
        // Repository actions
        Action new_action = new NewRepositoryFileAction(24);
        // The New button gets a toolbar label and a drop-down built from createNewMenu.
        new_action.setText(TextFactory.getText("New")); //$NON-NLS-1$
        new_action.setMenuCreator(new MenuManagerMenuCreator(createNewMenu(factory)));
        // New and Open are added through wrapWithoutSelection, while Save and Close below are
        // added through wrap.
        toolbar.add(factory.wrapWithoutSelection(new_action));

        Action open_action = new OpenRepositoryFileAction(24);
        open_action.setText(TextFactory.getText("Open")); //$NON-NLS-1$
        // The Open drop-down is built from the shared recently used instance's menu.
        open_action.setMenuCreator(new MenuManagerMenuCreator(RecentlyUsedSupport.getRecentlyUsedInstance().createMenu()));
        toolbar.add(factory.wrapWithoutSelection(open_action));

        // The Save button runs the false variant itself and offers both variants, at 16 pixels, in
        // its drop-down.
        SaveRepositoryFileAction save_action = new SaveRepositoryFileAction(false, 24);
        save_action.setText(TextFactory.getText("Save")); //$NON-NLS-1$
        MenuManager save_menu = new MenuManager();
        save_menu.add(factory.wrap(new SaveRepositoryFileAction(false, 16)));
        save_menu.add(factory.wrap(new SaveRepositoryFileAction(true, 16)));
        save_action.setMenuCreator(new MenuManagerMenuCreator(save_menu));
        toolbar.add(factory.wrap(save_action));

        CloseRepositoryFileAction close_action = new CloseRepositoryFileAction(24);
        close_action.setText(TextFactory.getText("Close")); //$NON-NLS-1$
        toolbar.add(factory.wrap(close_action));
    }
    
    
    public static void fillRecordingToolbar(IToolBarManager toolbar, ActionContributionItemFactory factory)
    {
        // The recording button uses the same NewRecordingAction arguments as the New menu entry,
        // relabelled as Record.
        NewRecordingAction start_a_new_recording = new NewRecordingAction(24, true);
        start_a_new_recording.setText(TextFactory.getText("Record")); //$NON-NLS-1$
        toolbar.add(factory.wrap(start_a_new_recording));
    }  
}
