package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Provides a GUI for choosing a particular StepDescriptor type.
 *
 */
public class ChangeActionTypeAction extends Action
{
    /**
     * Creates an action with the UNKNOWN action descriptor. */
    public ChangeActionTypeAction() {
        // Uses a fixed blank icon instead of an image key, so the action has an image even before
        // any descriptor is set.
        super(StepDescriptor.UNKNOWN.getDescription());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("action-blank.png"));
    }
    
    /**
     * Creates an action with the given action descriptor. */
    public ChangeActionTypeAction(StepDescriptor action_descriptor) {
        super(action_descriptor.getDescription());
        setActionDescriptor(action_descriptor);
    }
    
    /**
     * Changes this action to the given StepDescriptor action
     * 
     * @param action_descriptor The new action, or null for unknown
     */
    public void setActionDescriptor(StepDescriptor action_descriptor) {
        // Null is treated as UNKNOWN, so the text is always replaced with some description.
        if (action_descriptor == null) {
            action_descriptor = StepDescriptor.UNKNOWN;
        }
        setText(action_descriptor.getDescription());
        // The icon is only replaced when the descriptor has an image key; with no key the previous
        // icon stays.
        if (action_descriptor.getImageKey() != null) {
            setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(action_descriptor.getImageKey()));
        }
    }
    
    /**
     * Lists all the StepDescriptor elements, but producing an action that
     * calls a listener rather than change this action.
     * 
     */
    public static List<ChangeActionTypeAction> createActions(final ChangeListener<StepDescriptor> listener) {
        // One action per current descriptor, in the order getCurrentDescriptors gives. Each
        // overrides run() so that picking it only notifies the listener. The loop variable is
        // final, so each action reports its own descriptor.
        List<ChangeActionTypeAction> actions = new ArrayList<ChangeActionTypeAction>();
        for (final StepDescriptor descriptor : StepDescriptor.getCurrentDescriptors()) {
            actions.add(new ChangeActionTypeAction(descriptor) {
                public void run() {
                    listener.changed(descriptor);
                }
            });
        }
        return actions;
    }
    
    /**
     * Provides a button the user can press to choose a step type.
     * 
     * The menu of step types is rebuilt each time it is shown, and the
     * listener is informed of the step type the user picks.
     * 
     * @param setting The current StepDescriptor setting
     * @param listener A listener that is informed when the user chooses to click on a particular step.
     */
    public static Control createControl(Composite parent, StepDescriptor setting, final ChangeListener<StepDescriptor> listener) {
        // Unlike setActionDescriptor, this method does not map null to UNKNOWN, so setting must
        // not be null.
        ToolBarManager toolbar = new ToolBarManager(8389120);
        ChangeActionTypeAction root_action = new ChangeActionTypeAction();
        root_action.setText(setting.getDescription());
        if (setting.getImageKey() != null) {
            root_action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(setting.getImageKey()));
        }
        MenuManager menu = new MenuManager("Choose a step type");
        // The menu is emptied each time it is shown and the listener refills it from
        // createActions. This means entries do not pile up, and the descriptor list is read fresh
        // each time.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                for (ChangeActionTypeAction action : createActions(listener)) {
                    manager.add(action);
                }
            }
        });
        // The root action only opens the menu. Choosing an entry notifies the listener and does
        // not change root_action's text or icon.
        root_action.setMenuCreator(new MenuManagerMenuCreator(menu));
        ActionContributionItem choose_step_type = new  ActionContributionItem(root_action);
        // Forces the label to show next to the icon, so the current step type's name is visible on
        // the toolbar button.
        choose_step_type.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        toolbar.add(choose_step_type);
        return toolbar.createControl(parent);
    }
}
