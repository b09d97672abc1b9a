/*
 * Holds three placeholder push-button actions, one per URL viewer: recorded order, explore, and
 * flat. Their ids come from StackedSelectableUrlViewer.toActionId so they can be matched to the
 * real viewer actions. Handlers are attached either by copying position-for-position from another
 * group or by id lookup in an array of actions. The placeholders are added to the toolbar only
 * when the extended toolbar is enabled.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.jface.PlaceholderAction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.swt.WPImageCache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

class SwitchViewModeActionGroup extends ActionGroup
{
   public SwitchViewModeActionGroup()
   {
      // Array order matters, because setHandlerGroup pairs placeholders with another group's
      // actions by index.
      _actions = new PlaceholderAction[3];
      _actions[0] = createViewerAction("RecordedOrder",
                                       TestcaseEditorPane.LABEL_STEPPED_ORDER,
                                       "tree_abbreviated.gif");
      _actions[1] = createViewerAction("Explore",
                                       TestcaseEditorPane.LABEL_URL_EDITOR,
                                       "folder_open.gif");
      _actions[2] = createViewerAction(FlatUrlViewerFactory.DEFAULT_VIEWER_ID,
                                       TestcaseEditorPane.LABEL_FLAT_VIEWER,
                                       "tree_flat.gif");
   }

   private static PlaceholderAction createViewerAction(String viewerid, String label, String image)
   {
      PlaceholderAction action = new PlaceholderAction(label, IAction.AS_PUSH_BUTTON);
      action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(image));
      action.setId(StackedSelectableUrlViewer.toActionId(viewerid));
      return action;
   }

   public void setHandlerGroup(SwitchViewModeActionGroup handlers)
   {
      // Relies on both groups building their arrays in the same order. A null group clears every
      // handler.
      for(int i=0; i<_actions.length; i++)
      {
         IAction handler = null;
         if(handlers!=null)
            handler = handlers._actions[i];
         _actions[i].setHandler(handler);
      }
   }

   public void setHandlers(IAction[] actions)
   {
      Map<String,IAction> handler_map = createActionMap(actions);
      for(PlaceholderAction action : _actions)
      {
         // A placeholder with no matching id gets a null handler, which clears any earlier one.
         action.setHandler(handler_map.get(action.getId()));
      }
   }

   /**
    * Compares against the converted action ids, not raw viewer ids, and returns null when nothing
    * matches.
    */
   public IAction getAction(String id)
   {
      for(PlaceholderAction action : _actions)
      {
         if(id.equals(action.getId()))
            return action;
      }
      return null;
   }

   @Override
   public void fillActionBars(IActionBars actionBars)
   {
      if(SystemProperties.getInstance().shouldUseExtendedToolbar())
      {
         IToolBarManager toolbar = actionBars.getToolBarManager();
         for(PlaceholderAction action : _actions)
            toolbar.add(action);
      }
   }

   @Override
   public void dispose()
   {
      // Each placeholder is disposed before the base group is disposed.
      for(PlaceholderAction action : _actions)
         action.dispose();
      super.dispose();
   }

   public static Map<String,IAction> createActionMap(IAction[] actions)
   {
      Map<String,IAction> handler_map = new HashMap<String,IAction>();
      for(IAction handler : actions)
      {
         String id = handler.getId();
         // Actions without an id are skipped. With duplicate ids, the later action in the array
         // replaces the earlier one in the map.
         if(id!=null)
            handler_map.put(id, handler);
      }
      return handler_map;
   }

   private final PlaceholderAction[] _actions;
}
