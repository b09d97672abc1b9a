/*
 * Stores a checkbox change in the account usage, then notifies the selection listener; the order
 * means the listener already sees the new enabled state.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

/** Enables or disables the checked account, then tells the count listeners. */
class CloudAccountCheckStateListener implements ICheckStateListener
{
   CloudAccountCheckStateListener(EngineSelectionListener listener)
   {
      _listener = listener;
   }

   @Override
   public void checkStateChanged(CheckStateChangedEvent event)
   {
      ((CloudAccountUsage)event.getElement()).setEnabled( event.getChecked() );
      // Called for every toggle, checked or unchecked, so engine counts can be recomputed either
      // way.
      _listener.engineSelectionChanged();
   }

   private final EngineSelectionListener _listener;
}
