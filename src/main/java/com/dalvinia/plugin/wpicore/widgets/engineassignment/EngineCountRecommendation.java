/*
 * Holds one recommended engine count and passes each real change to its listeners through a
 * dispatcher.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

/**
 * The number of load engines recommended for a test. Listeners are told when the number changes,
 * on the thread that changed it.
 */
public class EngineCountRecommendation
{
   public int getRecommendedLoadEngines()
   {
      return _recommended_engines;
   }

   public void setRecommendedEngines(int engines)
   {
      // Setting the same number again notifies no one.
      if ( engines == _recommended_engines )
         return;
      _recommended_engines = engines;
      _dispatcher.engineSelectionChanged();
   }

   public void addListener(EngineSelectionListener listener)
   {
      _dispatcher.addListener( listener );
   }

   public void removeListener(EngineSelectionListener listener)
   {
      _dispatcher.removeListener( listener );
   }

   /**
    * Volatile, so a reader on another thread sees a count set elsewhere.
    */
   private volatile int _recommended_engines;
   private final EngineCountListenerDispatcher _dispatcher = new EngineCountListenerDispatcher();
}
