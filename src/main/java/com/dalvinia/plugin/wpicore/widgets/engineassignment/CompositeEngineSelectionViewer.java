/*
 * Stacks several engine selection sections in one vertical grid and presents them as a single
 * viewer. Each section's viewer forwards its change events to this composite's dispatcher, so
 * listeners on the composite hear about changes in any section. Counting and configuring skip
 * sections marked NOT_AVAILABLE, while read-only, validation and the hint query reach every
 * section that has a viewer. setSelectionCount spreads a requested total across sections by
 * preference and by whether they are expanded.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.EnumSet;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompositeEngineSelectionViewer extends EngineSelectionViewer
{
   /**
    * Create a composite of viewers for different types.
    *
    * @param parent
    * @param sections
    */
   public CompositeEngineSelectionViewer(final Composite parent, final EngineSelectionSection... sections)
   {
      _control = new Composite( parent, SWT.NONE );
      _control.setLayout( new GridLayout() );
      _sections = sections;

      // Every section gets its own GridData from this factory, filling horizontally and grabbing
      // extra width but not height; createControl then sets vertical grab from the expanded state.
      GridDataFactory gdf = GridDataFactory.fillDefaults();
      gdf.grab( true, false );

      for ( final EngineSelectionSection es : sections )
      {
         es.createControl( _control, gdf.create() );
         EngineSelectionViewer viewer = es.getViewer();
         // Sections whose factory produced no viewer are skipped here and in every other loop over
         // the sections.
         if ( viewer != null )
            viewer.addAssignmentListener( getEngineCountDispatcher() );
      }
   }

   @Override
   public Control getControl()
   {
      return _control;
   }

   @Override
   public void configure(EngineAssignmentConfigurationBuilder builder)
   {
      for ( final EngineSelectionSection es : _sections )
      {
         if ( es.getPreference() != EngineSectionPreference.NOT_AVAILABLE )
         {
            EngineSelectionViewer viewer = es.getViewer();
            if ( viewer != null )
               viewer.configure( builder );
         }
      }
   }

   @Override
   public int setSelectionCount(int count)
   {
      // first fill the expanded sections, preferred ones before available ones.
      int delta = count - countSelectedEngines();

      delta = addEngines( delta, EngineSectionPreference.PREFERRED, true );
      delta = addEngines( delta, EngineSectionPreference.AVAILABLE, true );

      // then fill the collapsed ones with whatever is still missing
      delta = addEngines( delta, EngineSectionPreference.PREFERRED, false );
      delta = addEngines( delta, EngineSectionPreference.AVAILABLE, false );

      return delta;
   }

   private int addEngines(int more, final EngineSectionPreference pref, final boolean ignore_if_collapsed)
   {
      for ( final EngineSelectionSection ess : _sections )
      {
         // Stops as soon as nothing remains, so later sections keep their current selection.
         if ( more == 0 )
            break;
         // Only sections with the given preference are touched, so NOT_AVAILABLE sections never
         // receive engines; when ignore_if_collapsed is true, sections that are hidden, not yet
         // created or collapsed are skipped as well.
         if ( ess.getPreference() == pref && ( !ignore_if_collapsed || ess.isCurrentlyExpanded() ) )
         {
            EngineSelectionViewer viewer = ess.getViewer();
            if ( viewer != null )
            {
               // The viewer is asked for its current count plus the remainder and returns what it
               // could not place, which becomes the remainder for the next section; e.g. a viewer
               // holding 2, asked for 8 but able to hold 5, returns 3.
               more = viewer.setSelectionCount( more + viewer.countSelectedEngines() );
            }
         }
      }
      return more;
   }

   @Override
   public int countSelectedEngines()
   {
      int count = 0;
      for ( final EngineSelectionSection section : _sections )
      {
         if ( section.getPreference() != EngineSectionPreference.NOT_AVAILABLE )
         {
            EngineSelectionViewer viewer = section.getViewer();
            if ( viewer != null )
               count += viewer.countSelectedEngines();
         }
      }
      return count;
   }

   @Override
   public void setReadOnly(final boolean readonly)
   {
      for ( final EngineSelectionSection ess : _sections )
      {
         EngineSelectionViewer viewer = ess.getViewer();
         if ( viewer != null )
            viewer.setReadOnly( readonly );
      }
   }

   @Override
   public ValidationResult validate()
   {
      EnumSet<ValidationResult> results = EnumSet.noneOf( ValidationResult.class );

      for ( final EngineSelectionSection ess : _sections )
      {
         EngineSelectionViewer viewer = ess.getViewer();
         if ( viewer != null )
            results.add( viewer.validate() );
      }

      // One VALID section is enough for the whole composite; with no viewers at all, the result
      // falls through to NO_ENGINES.
      if ( results.remove( ValidationResult.VALID ) )
         return ValidationResult.VALID;

      // no section is valid on its own, so more engines are needed.
      return ValidationResult.NO_ENGINES;
   }

   @Override
   public boolean showGetMoreEnginesHint()
   {
      boolean showing_hint = false;
      for ( final EngineSelectionSection ess : _sections )
      {
         final EngineSelectionViewer viewer = ess.getViewer();
         if ( viewer != null )
            showing_hint |= viewer.showGetMoreEnginesHint();
      }
      return showing_hint;
   }

   private final Composite _control;
   private final EngineSelectionSection[] _sections;

}
