/*
 * Builds a drop-down play action for real-browser replays: a MultiAction whose button runs one
 * PlayBrowserAction and whose menu offers three think time modes as radio items, then one radio
 * item per browser that supports real browsers. The chosen mode is remembered by its label in
 * SystemProperties and restored on the next build; the chosen browser is kept in a field, made the
 * WebDriver default and announced through a Runnable the caller registers. Property change
 * listeners keep the menu icons in step with the current action and browser.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class PlayBrowserMultiActionFactory {

    /**
     * Set by createPlayMultiAction; the helpers below read it, so they only work after that method
     * has assigned it.
     */
    private MultiAction<PlayBrowserAction> _multi;
    private Runnable _browser_type_selection_listener;
    /**
     * Null until a browser is chosen by the WebDriver default flag, by there being exactly one
     * real browser, or by the user.
     */
    private BrowserSpecification _current_browser_selection;

    public IAction createPlayMultiAction(final ActionContributionItemFactory factory) {
        _multi = new MultiAction<PlayBrowserAction>();

        final List<IAction> actions = new ArrayList<IAction>();
        MenuManager menu = new MenuManager();
        PlayBrowserAction normal_play =
            constructRadioOption(menu,
                                 factory,
                                 actions,
                                 new PlayBrowserAction(PlayModes.playWithLimitedThinkTime()));
        // Runs after the first option's own stored-name check, so the limited-think-time action is
        // the button's action unless one of the two later options matches the stored name; if none
        // matches, no mode item starts checked.
        _multi.setAction(normal_play);
        constructRadioOption(menu, factory, actions,new PlayBrowserAction(PlayModes.playWithoutThinkTime()));
        constructRadioOption(menu, factory, actions,new PlayBrowserAction(PlayModes.playWithRecordedThinkTime()));
        menu.add(new Separator());
        {
            int num_real_browsers = 0;
            BrowserSpecification last_real_browser = null;
            for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers()) {
                if (browser.isRealBrowsersSupported()) {
                    last_real_browser = new BrowserSpecification(browser);
                    menu.add(createChooseBrowserAction(factory, last_real_browser, browser.getIsWebDriverDefault()));
                    num_real_browsers++;
                }
            }
            // a single supported browser is selected implicitly
            if (num_real_browsers == 1)
                _current_browser_selection = last_real_browser;
        }
        _multi.setMenuCreator(new MenuManagerMenuCreator(menu));

        return _multi;
    }

    /**
     * Stores the label too, so the next createPlayMultiAction starts with and checks the matching
     * mode.
     */
    private static final void setAction(MultiAction<PlayBrowserAction> _multi, PlayBrowserAction action) {
        _multi.setAction(action);
        SystemProperties.getInstance().setMostRecentlyUsedPlayActionName(action.getText());
    }

    private final PlayBrowserAction constructRadioOption(MenuManager menu,
                                                         final ActionContributionItemFactory factory,
                                                         final List<IAction> actions,
                                                         final PlayBrowserAction action)
    {
        final Action radio_button_action =
            new Action(action.getText(),
                       Action.AS_RADIO_BUTTON) {

                @Override
                public void run() {
                    for (IAction a : actions)
                        a.setChecked(false);
                    super.setChecked(true);
                    setAction(_multi, action);
                }
            };
        action.addPropertyChangeListener(new IPropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Any property change of the play action refreshes the radio icon; null makes
                    // it use the browser from the current selection.
                    radio_button_action.setImageDescriptor(action.getImageDescriptor(null));
                }
            });
        radio_button_action.setImageDescriptor(action.getImageDescriptor());
        actions.add(radio_button_action);
        menu.add(factory.wrap(radio_button_action,
                              action));
        if (action.getText() != null &&
            action.getText().equals(SystemProperties.getInstance().getMostRecentlyUsedPlayActionName()))
        {
            _multi.setAction(action);
            radio_button_action.setChecked(true);
        } else {
            radio_button_action.setChecked(false);
        }
        return action;
    }
    
    private final IContributionItem createChooseBrowserAction(ActionContributionItemFactory factory,
                                                              final BrowserSpecification spec,
                                                              boolean is_selected)
    {
        if (is_selected)
          _current_browser_selection = spec;
        final Action result =
          new Action(spec.findSpecifiedBrowser().getName(), Action.AS_RADIO_BUTTON) {
                @Override
                public void run() { 
                    // Records the choice, makes it the WebDriver default and calls the runnable
                    // given to setBrowserTypeSelectionListener, which must be set by then because
                    // it is called unconditionally.
                    _current_browser_selection = spec;
                    BrowserConfigurationManager.getInstance().setWebDriverDefaultBrowser(spec.findSpecifiedBrowser());
                    _browser_type_selection_listener.run();
                }
            };
        ISelectionListener set_browser_type = new ISelectionListener() {
               @Override
               public void selectionChanged(IWorkbenchPart part, ISelection sel) {
                   // A selection without a specification leaves the check unchanged, and
                   // selections of other types are ignored.
                   if (sel instanceof BrowserTestcaseSelection) {
                       BrowserSpecification new_spec = ((BrowserTestcaseSelection)sel).getBrowserSpecification();
                       if (new_spec == null)
                           return;
                       result.setChecked(new_spec.equals(spec));
                   }
               }
        };
        // Any property change on the multi action, such as a new current action, redraws this
        // browser item with that action's icon overlaid by this browser's icon.
        _multi.addPropertyChangeListener(new IPropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    result.setImageDescriptor(_multi.getAction().getImageDescriptor(spec.findSpecifiedBrowser()));                  
                }
        });
        return factory.wrap(result, set_browser_type);
    }

    public void setBrowserTypeSelectionListener(Runnable runnable) {
      _browser_type_selection_listener  = runnable;
    }

    public BrowserSpecification getSelectedBrowserSpecification() { 
      return _current_browser_selection;
    }
}
