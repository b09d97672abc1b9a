/*
 * Fans one selection-changed event out to a list of listeners, logging and skipping any listener
 * that throws a RuntimeException so the others still run. add and remove reassign the listener
 * array through ArrayUtils. The optional name only changes what toString returns.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

public class EngineCountListenerDispatcher implements EngineSelectionListener
{

   @Override
   public void engineSelectionChanged()
   {
      // The for-each loop reads the array reference once, so a listener added or removed during
      // dispatch does not change the current pass.
      for ( final EngineSelectionListener listener : _listeners )
      {
         try
         {
            listener.engineSelectionChanged();
         }
         catch (RuntimeException re)
         {
            // don't destroy the whole chain if one listener catches fire
            Debug.log.out( "EngineCountListenerDispatcher.engineSelectionChanged() -", re );
         }
      }
   }

   public void addListener(final EngineSelectionListener listener)
   {
      if ( listener == null )
         throw new NullPointerException( "listener" );

      // Adding the dispatcher to itself would make each event call itself without end, so it is
      // rejected.
      if ( listener == this )
         throw new IllegalArgumentException();

      _listeners = ArrayUtils.addTo( _listeners,
                                                                listener );
   }

   public void removeListener(final EngineSelectionListener listener)
   {
      _listeners = ArrayUtils.removeFrom( _listeners,
                                                                     listener );
   }

   public void setName(String name)
   {
      _name = name;
   }

   @Override
   public String toString()
   {
      if ( _name != null )
         return _name;
      return super.toString();
   }

   private String _name;
   /**
    * Starts empty, so dispatching with no listeners does nothing.
    */
   private EngineSelectionListener[] _listeners = new EngineSelectionListener[0];
}
