/*
 * Supplies the listener bookkeeping and default behaviour shared by manual engine selection
 * models: listeners are held in an array that add and remove replace through ArrayUtils, and
 * fireModelChanged notifies each one in turn. Checking an engine sets the selection's enabled flag
 * directly, and dispose does nothing.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

abstract class AbstractManualEngineModel
   implements IManualEngineSelectionModel
{
   protected void fireModelChanged()
   {
      for (ModelChangedListener mcl : _listeners)
      {
         try
         {
            mcl.modelBackgroundChanged(this);
         } catch (RuntimeException re)
         {
            // A failing listener is logged so the remaining listeners are still notified.
            Debug.log.out("AbstractManualEngineModel.fireModelChanged - error in listener", re);
         }
      }
   }

   @Override
   public void addListener(ModelChangedListener listener)
   {
      if (listener == null)
      {
         throw new NullPointerException("listener");
      }
      _listeners = ArrayUtils.addTo(_listeners, listener);
   }

   @Override
   public void removeListener(ModelChangedListener listener)
   {
      _listeners = ArrayUtils.removeFrom(_listeners, listener);
   }

   @Override
   public void dispose()
   {
      // no control - nothing to clean up
   }

   @Override
   public void updateEngineCheckState(SingleEngineAssignmentSelection selection, boolean checked)
   {
      selection.setEnabled(checked);
   }

   private ModelChangedListener[] _listeners = new ModelChangedListener[0];
}
