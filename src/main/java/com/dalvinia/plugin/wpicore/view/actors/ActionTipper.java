/*
 * Sets an action's tooltip whenever a table item is selected, by formatting a localized pattern
 * with the actor name of that item. The item's data must be an ActorListProvider.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionTipper extends SelectionAdapter
   {
   private final MessageFormat _tip_format;
   private final Action _action;

   public ActionTipper( Action action, String name )
      {
      _action = action;
      // The pattern key is "ActorsView." plus the given name plus "_tip".
      _tip_format = new MessageFormat( TextFactory.getText( "ActorsView." + name + "_tip" ) );
      }

   public void widgetSelected( SelectionEvent evt )
      {
      _action.setToolTipText( _tip_format.format( new Object[] {((ActorListProvider<?>) evt.item.getData()).getActorName()} ) );
      }
   }
