/*
 * Title-area dialog that edits an engine assignment configuration through a saved-engines section
 * and a preferred cloud-engines section, wrapped in a viewer that shows the total against a
 * recommendation. OK and the extra prepare-now button are enabled only while at least one engine
 * is selected and the dialog is not read-only. On OK the viewer writes its selection into a new
 * builder, and the built configuration replaces the one passed in and is read back through
 * getConfiguration. Cancelling reverts the changes the saved-engine model made to active engine
 * configurations.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EngineConfigurationEditDialog extends WpiTitleAreaDialog
{
   /**
    * @param shell
    * @param profile - the profile being edited.  The dialog title is based on this.
    * @param recommendation - recommended number of engines for the test.
    */
   public EngineConfigurationEditDialog(
         final Shell shell,
         final LoadProfile profile,
         final EngineCountRecommendation recommendation)
   {
      // The profile supplies both the title text and the current configuration that seeds the
      // sections.
      this( shell, profile.getName(), profile.getEngineAssignmentConfiguration(), recommendation );
   }

   /**
    * @param shell
    * @param name - the name to display in the dialog's title
    * @param config - current assignment config
    * @param recommendation - recommended number of engines for the test.
    */
   public EngineConfigurationEditDialog(
         final Shell shell,
         final String name,
         final EngineAssignmentConfiguration config,
         final EngineCountRecommendation recommendation)
   {
      super( shell );
      _configuration = config;
      _recommendation = recommendation;
      setDefaultFormTitle( TextFactory.getText( "EngineConfigurationEditDialog.title",
                                                new Object[] { name } ) );
   }

   @Override
   protected Control createDialogAreaControl(final Composite parent)
   {
      // now load the selection control into it as well
      final EngineSelectionWithTotalViewer viewer = new EngineSelectionWithTotalViewer( parent,
                                                                                        _recommendation );
      // The composite is created inside the total viewer's client area and then installed as that
      // viewer's client.
      viewer.setClient( new CompositeEngineSelectionViewer( viewer.getClientComposite(),
                                                            createSelectionSections() ) );
      _selection_viewer = viewer;
      // Applies a read-only flag that may have been set before the dialog area existed.
      _selection_viewer.setReadOnly( _read_only );
      _selection_viewer.addAssignmentListener( new EngineSelectionListener()
      {
         @Override
         public void engineSelectionChanged()
         {
            // Recomputed on every selection change the viewer reports, so emptying the selection
            // disables OK again.
            setOkEnabled( ( _selection_viewer.countSelectedEngines() > 0 ) && !_read_only );
         }
      } );
      return viewer.getControl();
   }

   private EngineSelectionSection[] createSelectionSections()
   {
      // The saved section keeps the default AVAILABLE preference and the cloud section is
      // PREFERRED, so setSelectionCount fills cloud engines first even though the saved section is
      // listed first.
      return new EngineSelectionSection[] {
            createSavedEnginesSection(),
            createCloudEngineSection() };
   }

   private EngineSelectionSection createSavedEnginesSection()
   {
      EngineSelectionSection section = new EngineSelectionSection( TextFactory.getText( "Saved_Load_Engines" ),
                                                                   savedEngineViewerFactory() );
      section.setDescription( TextFactory.getText( "EngineSelectionSection.SavedEngines.description" ) );
      return section;
   }

   private EngineAssignmentViewerFactory savedEngineViewerFactory()
   {
      // The model is created together with the factory, before any viewer exists, and the field
      // lets cancel handling reach it later.
      _manual_engine_model = ManualEngineSelectionModel2.createForSavedConfiguration( _configuration );
      return new EngineAssignmentViewerFactory()
      {
         @Override
         public EngineSelectionViewer createViewer(final Composite parent)
         {
            EngineSelectionViewer viewer = new SavedEngineViewerWithOptions( parent,
                                                                             _manual_engine_model );
            viewer.getControl().addDisposeListener( new DisposeListener()
            {
               @Override
               public void widgetDisposed(DisposeEvent e)
               {
                  // Disposing the viewer's control also disposes the shared model.
                  _manual_engine_model.dispose();
               }
            } );
            return viewer;
         }
      };
   }

   @Override
   protected void handleDialogCancelled()
   {
      // The model is still null if the dialog area was never created.
      if ( _manual_engine_model != null )
      {
         _manual_engine_model.cancelChangesToActiveEngineConfigurations();
      }
      super.handleDialogCancelled();
   }

   private EngineSelectionSection createCloudEngineSection()
   {
      EngineSelectionSection cloud = EngineSelectionSection.cloudEngines( new AssignedCloudAccountModel( _configuration ) );
      cloud.setPreference( EngineSectionPreference.PREFERRED );
      return cloud;
   }

   @Override
   protected void setInitialButtonState()
   {
      // OK stays disabled until the selection listener enables it.
      setOkEnabled( false );
   }

   @Override
   protected void setOkEnabled(boolean enabled)
   {
      // The prepare-now button follows OK's enabled state; it is null until
      // createButtonsForButtonBar has run.
      Button button = getButton( EngineConfigurationEditDialog.ID_PREPARE_NOW );
      if ( button != null )
         button.setEnabled( enabled );

      super.setOkEnabled( enabled );
   }

   @Override
   protected void okPressed()
   {
      EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
      // Every section that is not NOT_AVAILABLE adds its rules to the builder, and the built
      // result replaces the stored configuration.
      _selection_viewer.configure( builder );
      _configuration = builder.build();
      super.okPressed();
   }

   public EngineAssignmentConfiguration getConfiguration()
   {
      return _configuration;
   }

   public void setReadOnly(final boolean value)
   {
      _read_only = value;
      if ( _selection_viewer != null )
         _selection_viewer.setReadOnly( _read_only );
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      if ( buttonId == ID_PREPARE_NOW )
      {
         // Prepare-now goes through the full OK path, which saves the configuration, and then
         // replaces the return code with ID_PREPARE_NOW so the caller can tell the two apart.
         okPressed();
         setReturnCode( ID_PREPARE_NOW );
      }
      else
      {
         super.buttonPressed( buttonId );
      }
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      // Created before the base buttons, and passed false so it is not the default button.
      createButton( parent,
                    ID_PREPARE_NOW,
                    TextFactory.getText( "EngineConfigurationEditDialog.save_prep_now_mnemonic" ),
                    false );
      super.createButtonsForButtonBar( parent );
   }

   @Override
   protected String getOkButtonLabel()
   {
      return TextFactory.getText( "Save_mnemonic" );
   }

   /**
    * Null until createDialogAreaControl runs, which is why setReadOnly checks it.
    */
   EngineSelectionViewer _selection_viewer;
   private EngineAssignmentConfiguration _configuration;
   /**
    * Shared by the saved-engines viewer, its dispose listener and cancel handling.
    */
   ManualEngineSelectionModel2 _manual_engine_model;
   private final EngineCountRecommendation _recommendation;
   /**
    * Kept separately so a value set before the area exists is applied when the area is created; it
    * also keeps OK disabled.
    */
   boolean _read_only = false;
   /**
    * OK'd and wants it prepared right away!
    */
   public static final int ID_PREPARE_NOW = 1025;
}
