/*
 * Assembles the single drop-down toolbar action used to play HTTP testcases. Each play mode gets a
 * PlayAction and a radio entry in one shared MenuManager. Choosing an entry checks it alone,
 * points the MultiAction at its PlayAction and stores its text as the most recently used name.
 * While the menu is built, the entry whose text matches the stored name becomes current; if none
 * matches, the first one does. The menu creator copies the manager's items afresh into each
 * drop-down menu it is asked to fill.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

/**
 * Builds the drop-down play action of HTTP testcases: one radio entry per play mode; the chosen
 * mode is remembered (by name) for the next time. Below them, replay with options
 * ({@link AdvancedReplayAction}).
 */
public class PlayMultiAction
{
    public static IAction createPlayMultiAction(ActionContributionItemFactory factory)
    {
        final MultiAction<PlayAction> multi = new MultiAction<PlayAction>();
        // Every radio entry is collected here because each radio's run method unchecks all the
        // others itself.
        final List<IAction> radios = new ArrayList<IAction>();
        MenuManager menu = new MenuManager();
        // The order matters: the first mode is current unless a later one matches the stored name.
        InteractivePlayMode[] modes = { PlayModes.playWithLimitedThinkTime(), PlayModes.playWithoutThinkTime(),
            PlayModes.playNextPage(), PlayModes.playNextTransaction(), PlayModes.playWithRecordedThinkTime() };
        // A stored name that is null or matches no mode's text never equals a mode, so the first
        // mode stays current.
        String recent = SystemProperties.getInstance().getMostRecentlyUsedPlayActionName();
        for (InteractivePlayMode mode : modes)
        {
            final PlayAction action = new PlayAction(24, mode);
            Action radio = new Action(action.getText(), IAction.AS_RADIO_BUTTON)
            {
                @Override
                public void run()
                {
                    // Checking is done by hand over the whole list, so exactly one entry ends up
                    // checked whichever radio was chosen.
                    for (IAction a : radios)
                        a.setChecked(a == this);
                    multi.setAction(action);
                    // The choice is remembered by display text, which is what the matching in the
                    // loop below compares against.
                    SystemProperties.getInstance().setMostRecentlyUsedPlayActionName(action.getText());
                }
            };
            radio.setImageDescriptor(action.getImageDescriptor());
            radios.add(radio);
            menu.add(factory.wrap(radio, action));
            // the first mode is the default; the one used last wins
            if (multi.getAction() == null || action.getText().equals(recent))
            {
                multi.setAction(action);
                for (IAction a : radios)
                    a.setChecked(a == radio);
            }
        }
        menu.add(new Separator());
        // The separator and the advanced replay action always follow the play modes.
        menu.add(factory.wrap(new AdvancedReplayAction()));
        multi.setMenuCreator(new MenuManagerMenuCreator(menu)
        {
            /**
             * The ready and the paused toolbars each show this action, so each gets a menu: an
             * item fills one menu only, so every menu gets items of its own for the same actions.
             */
            @Override
            protected void populateMenu(Menu drop_down)
            {
                // Any item that isn't an ActionContributionItem is filled as a plain separator.
                // The new items wrap the same action objects as the stored ones, so every menu
                // acts on the same actions.
                for (IContributionItem item : menu.getItems())
                    (item instanceof ActionContributionItem ? new ActionContributionItem(((ActionContributionItem) item).getAction()) : new Separator()).fill(drop_down, -1);
            }
        });
        return multi;
    }
}
