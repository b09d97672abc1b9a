package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import org.eclipse.swt.widgets.Control;

public abstract class EngineSelectionViewer
{
   public EngineSelectionViewer()
   {
      // Anonymous subclasses have an empty simple name, and then the dispatcher keeps its default
      // toString().
      String name = getClass().getSimpleName();
      if ( name.length() > 0 )
         _dispatcher.setName( name + " listeners" );
   }

   /**
    *
    * @param count - how many engines to fill in
    * @return how many engines could not be "seen" by the table.
    * if it's not enough, it's better you know before than after. :)
    */
   public abstract int setSelectionCount(int count);

   /**
    * Upper bound for a practical engine count.
    */
   public static final int MAX_PRACTICAL_ENGINES = 9999;

   public abstract int countSelectedEngines();

   public void addAssignmentListener(EngineSelectionListener listener)
   {
      _dispatcher.addListener( listener );
   }

   public void removeAssignmentListener(EngineSelectionListener listener)
   {
      _dispatcher.removeListener( listener );
   }

   /**
    * use this in controls you create.
    */
   protected EngineSelectionListener getEngineCountDispatcher()
   {
      return _dispatcher;
   }

   /**
    * Subclasses call this after their selection changes. The dispatcher isolates a failing
    * listener from the others.
    */
   protected void fireEngineSelectionsChanged()
   {
      _dispatcher.engineSelectionChanged();
   }

   /**
    * By default checks that at least one engine is selected.
    *
    * @return "yes (valid)", or require more engines
    */
   public ValidationResult validate()
   {
      // With zero engines selected the result is NO_ENGINES; any positive count is VALID.
      if ( countSelectedEngines() == 0 )
         return ValidationResult.NO_ENGINES;
      return ValidationResult.VALID;
   }

   public static enum ValidationResult
   {
      /**
       * More engines are needed.  If all viewers of a {@link CompositeEngineSelectionViewer}
       * return this, the composite fails validation as well.
       */
      NO_ENGINES,
      /**
       * This selection has enough engines to run against on its own.
       */
      VALID,
   }

   public abstract Control getControl();

   public abstract void setReadOnly(final boolean readonly);

   /**
    *
    * @return - true if you want to force out a hint detailing where more engines can be purchased.
    */
   public abstract boolean showGetMoreEnginesHint();

   public abstract void configure(EngineAssignmentConfigurationBuilder builder);

   /**
    * Each viewer has its own dispatcher, so listeners added to one viewer never hear another
    * viewer's changes unless the dispatcher is forwarded.
    */
   private final EngineCountListenerDispatcher _dispatcher = new EngineCountListenerDispatcher();
}
