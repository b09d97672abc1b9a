/*
 * Links a checkbox viewer to the manual engine model: each tick change goes into the model, and
 * then one listener is told that the selection changed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

/** Passes a user's check change to the model, then tells the count listeners. */
class ManualEngineCheckStateListener implements ICheckStateListener
{
   ManualEngineCheckStateListener(IManualEngineSelectionModel model, EngineSelectionListener listener)
   {
      _model = model;
      _listener = listener;
   }

   @Override
   public void checkStateChanged(CheckStateChangedEvent event)
   {
      // The element is cast to SingleEngineAssignmentSelection, so the viewer's input must yield
      // only such elements.
      _model.updateEngineCheckState( (SingleEngineAssignmentSelection)event.getElement(), event.getChecked() );
      // Runs after the model update, so the listener already sees the new check state.
      _listener.engineSelectionChanged();
   }

   private final IManualEngineSelectionModel _model;
   private final EngineSelectionListener _listener;
}
