/*
 * Builds a switcher control: a flat vertical toolbar holding one button that shows the current
 * choice's name and image. The button's drop-down menu lists the choices passed in, and picking
 * one other than the current choice sends the listener a creation modification for it. The
 * returned Editor only wraps the toolbar control, since the button always shows the fixed current
 * choice.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ChangeActionTypeAction;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A switcher that puts up a button that beckons another users choice from a list of options.
 */
public class FancyMultiplexedEditorSwitcher<E> implements EditorFactory<E>
{
  private final Choosable<E> _this_choice;
  /**
   * May include the current choice; the menu action ignores picks that equal it.
   */
  private final List<? extends Choosable<E>> _other_choices;

  public FancyMultiplexedEditorSwitcher(final Choosable<E> this_choice, final List<? extends Choosable<E>> other_choices)
  {
    super();
    this._this_choice = this_choice;
    this._other_choices = other_choices;
  }

  public Editor<E> createControl(final Composite parent, final ChangeListener<Modification<E>> listener)
  {
    final ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);
    final ChangeActionTypeAction root_action = new ChangeActionTypeAction();
    root_action.setText(this._this_choice.getName());
    root_action.setImageDescriptor(this._this_choice.getImageDescriptor());

    final MenuManager menu = new MenuManager("Choose");
    // Remove-all-when-shown combined with the listener below empties and rebuilds the menu on
    // every opening, so items are not added again each time.
    menu.setRemoveAllWhenShown(true);
    menu.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(final IMenuManager manager)
      {
        for (final Choosable<E> choice : _other_choices)
        {
          manager.add(new Action(choice.getName())
          {
            @Override
            public void run()
            {
              // Choosing the current entry sends nothing, so it does not reset the value through
              // create.
              if (!_this_choice.equals(choice))
              {
                // The creation modification passes the existing value to the chosen choice's
                // create method.
                listener.changed(ChoiceMultiplexer.creation(choice));
              }
            }

            @Override
            public ImageDescriptor getImageDescriptor()
            {
              return choice.getImageDescriptor();
            }
          });
        }
      }
    });

    // MenuManagerMenuCreator supplies the drop-down menu that the button opens.
    root_action.setMenuCreator(new MenuManagerMenuCreator(menu));

    final ActionContributionItem choose_step_type = new ActionContributionItem(root_action);
    // Forces the label text to appear next to the image, so the current choice is named even when
    // it has an icon.
    choose_step_type.setMode(ActionContributionItem.MODE_FORCE_TEXT);

    toolbar.add(choose_step_type);

    // The SWT control is created only after the item has been added, so the toolbar is built with
    // its button in place.
    final Control control = toolbar.createControl(parent);

    return new Editor<E>() {

      public void setValue(final E t)
      {
        // The button doesn't care about its value.
      }

      public void hint(final Map<String, Object> hints)
      {
        // The button doesn't care about hints.
      }

      public Control getControl()
      {
        return control;
      }
    };
  }
}
