package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Wrapper to turn a {@link EngineSelectionViewer} into a section
 */
public class EngineSelectionSection
{
   /**
    * The control is created later by {@link #createControl(Composite, GridData)}.
    *
    * @param title - shown on the section
    * @param factory creates the content inside
    */
   public EngineSelectionSection(final String title,
                                 final EngineAssignmentViewerFactory factory)
   {
      _title = title;
      _factory = factory;
   }

   public static EngineSelectionSection availableLoadEngines()
   {
      // create the engine assignment selection section.
      EngineSelectionSection section = new EngineSelectionSection( TextFactory.getText( "Available_Load_Engines" ),
                                                                   new EngineAssignmentViewerFactory()
                                                                   {
                                                                      @Override
                                                                      public EngineSelectionViewer createViewer(
                                                                            Composite parent)
                                                                      {
                                                                         final ManualEngineSelectionModel2 model =
                                                                               ManualEngineSelectionModel2.createForActiveEngines();
                                                                         EngineSelectionViewer viewer = new ManualEngineSelectionTable( parent,
                                                                                                                                        model
                                                                         );
                                                                         viewer.getControl().addDisposeListener( new DisposeListener()
                                                                         {
                                                                            @Override
                                                                            public void widgetDisposed(
                                                                                  DisposeEvent e)
                                                                            {
                                                                               model.dispose();
                                                                            }
                                                                         } );
                                                                         return viewer;
                                                                      }
                                                                   } );
      section.setDescription( TextFactory.getText( "EngineSelectionSection.SavedEngines.description" ) );
      return section;
   }

   public static EngineSelectionSection cloudEngines(CloudAccountModel model)
   {
      EngineSelectionSection section = new EngineSelectionSection( TextFactory.getText( "Cloud_Engines" ),
                                                                   CloudAccountTable.factory( model ) );
      section.setDescription( TextFactory.getText( "EngineSelectionSection.CloudEngines.description" ) );
      return section;
   }

   /**
    * create the control for this section.  It is returned for convenience, or if creation is delayed,
    * may cause problems, since it will be null until you call this method.
    */
   public Control createControl(final Composite parent, GridData layoutdata)
   {
      // The style is read only here, so setExpanded and setDescription calls made before creation
      // decide the initial state. DESCRIPTION is added only when a description exists at this
      // point; setting one later does not reach the widget.
      int sectionstyle = this._base_control_style;
      if ( _description != null )
         sectionstyle |= Section.DESCRIPTION;

      _control = new Section( parent, sectionstyle );
      _control.setText( _title );
      if ( _description != null )
         _control.setDescription( _description );

      // Configure colors
      final Display display = parent.getDisplay();
      final Color titlebg = display.getSystemColor( SWT.COLOR_TITLE_BACKGROUND );
      _control.setTitleBarBackground( titlebg );
      _control.setTitleBarGradientBackground( display.getSystemColor( SWT.COLOR_TITLE_BACKGROUND_GRADIENT ) );
      _control.setTitleBarBorderColor( titlebg );
      final Color bg = parent.getBackground();
      _control.setBackground( bg );

      // Create client
      _viewer = _factory.createViewer( _control );
      final Control client = _viewer.getControl();
      _control.setClient( client );
      client.setBackground( bg );

      // Grab vertical space only while expanded
      final GridData gd = layoutdata;
      gd.grabExcessVerticalSpace = isExpanded();
      _control.setLayoutData( gd );
      _control.addExpansionListener( SectionLayoutCollapser.INSTANCE );
      if ( !_visible )
         this.updateControlVisibility();

      return _control;
   }

   public void setDescription(String description)
   {
      _description = description;
   }

   public EngineSelectionViewer getViewer()
   {
      return _viewer;
   }

   private boolean isExpanded()
   {
      // Reflects the requested state, not what the user toggled afterwards. isCurrentlyExpanded()
      // reads the widget instead.
      return ( _base_control_style & Section.EXPANDED ) == Section.EXPANDED;
   }

   /**
    * Expand / collapse the section.
    */
   public void setExpanded(boolean expanded)
   {
      if ( expanded )
         _base_control_style |= Section.EXPANDED;
      else
         _base_control_style &= ~Section.EXPANDED;

      // Before creation only the style bits change, and createControl applies them.
      if ( _control != null )
      {
         ( (GridData)_control.getLayoutData() ).grabExcessVerticalSpace = expanded;
         _control.setExpanded( expanded );
      }
   }

   public boolean isCurrentlyExpanded()
   {
      // the section must be visible, created and expanded
      return _visible && _control != null && _control.isExpanded();
   }

   /**
    * Controls visibility of the entire section, including the client.
    */
   public void setVisible(boolean visible)
   {
      _visible = visible;
      if ( _control != null )
         this.updateControlVisibility();
   }

   /**
    * @param pref must not be null
    */
   public void setPreference(EngineSectionPreference pref)
   {
      // A null preference is rejected here, so getPreference() never returns null.
      Assert.isNotNull( pref );
      _preference = pref;
   }

   public EngineSectionPreference getPreference()
   {
      return _preference;
   }

   private void updateControlVisibility()
   {
      _control.setVisible( _visible );
      ( (GridData)_control.getLayoutData() ).exclude = !_visible;
   }

   /**
    * Was created by {@link #createControl(Composite, GridData)}.
    * Should not be called any other time, since it will
    * return null until the control is created. This is usually
    * only needed to change the layout data of the item, which you might
    * need to do under complicated widget trees.
    */
   public Section getControl()
   {
      return _control;
   }

   private Section _control = null;
   private boolean _visible = true;
   private final String _title;
   private String _description;
   private int _base_control_style = Section.TWISTIE |
                                     Section.TITLE_BAR |
                                     Section.EXPANDED;
   private final EngineAssignmentViewerFactory _factory;
   private EngineSelectionViewer _viewer;
   /**
    * Sections are AVAILABLE unless marked otherwise, which puts them after PREFERRED ones when
    * engines are filled in.
    */
   private EngineSectionPreference _preference = EngineSectionPreference.AVAILABLE;
}
