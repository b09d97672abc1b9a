/*
 * Adds extractors to an actor list and lets the user create and edit them in a dialog. The
 * constructor gives ActorListProvider an icon, the extractor list accessor and one creation
 * option. That option opens an ExtractorCreationDialog, which wraps an ExtractorEditPane and turns
 * the pane's problem reports into the dialog's message line and OK state. When OK is pressed, the
 * dialog asks the pane for the finished actor, so the pane must exist by then.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The extractors of a transaction. Extractors are created and edited in an
 * {@link ExtractorEditPane}, which runs them live against the recorded response.
 */
class ExtractorListProvider extends ActorListProvider<HttpExtractor>
{
   ExtractorListProvider()
   {
      // The icon name, the list accessor and the single creation option are all fixed here, so
      // every extractor this provider lists is created or edited through ExtractorCreationOption.
      super( "extractor.gif", ActorListAccessor.EXTRACTORS, new ExtractorCreationOption() );
   }

   /** Creates a regex, string-delimited or scripted extractor, or edits one. */
   private static class ExtractorCreationOption extends ActorCreationOption<HttpExtractor>
   {
      @Override
      public ActorCreationDialog<HttpExtractor> createDialog( Shell s, HttpTransaction txn, HTTPTestCase testcase,
                                                              Repository repo, HttpExtractor actor )
      {
         // A null actor means a new extractor. A non-null actor reaches this method only if
         // supportsEditing accepted it, and that check is what keeps the cast to
         // EditableHttpExtractor from failing.
         return new ExtractorCreationDialog( s, txn, testcase, repo, (EditableHttpExtractor) actor );
      }

      @Override
      public CharSequence getDescription()
      {
         return TextFactory.getText( "ExtractorCreationOption.menu_description" );
      }

      @Override
      public SourceActorAssignment<HttpExtractor> findDefaultEditTarget( Collection<SourceActorAssignment<HttpExtractor>> actors,
                                                                       HttpTransaction txn )
      {
         // Returning null means no extractor is ever chosen as the default thing to edit.
         return null;
      }

      @Override
      public boolean supportsEditing( SourceActorAssignment<HttpExtractor> actor )
      {
         // Editing needs both the option to be enabled for the assignment's transaction and an
         // editable extractor. Other extractors can be listed but not opened here.
         return isEnabledFor( actor._transaction ) && actor._actor instanceof EditableHttpExtractor;
      }
   }

   /** Hosts the {@link ExtractorEditPane}; OK is enabled while the extractor is valid. */
   private static class ExtractorCreationDialog extends ActorCreationDialog<HttpExtractor>
   {
      ExtractorCreationDialog( Shell shell, HttpTransaction txn, HTTPTestCase testcase, Repository repo,
                               EditableHttpExtractor existing )
      {
         super( shell, repo );
         _txn = txn;
         _testcase = testcase;
         _existing = existing;
      }

      @Override
      protected Control createDialogAreaControl( Composite parent )
      {
         setTitle( TextFactory.getText( "ExtractorCreationDialog.title" ) );
         // Which pane constructor runs depends on whether an extractor is being edited. Note that
         // the two constructors take their arguments in a different order.
         _pane = _existing == null ? new ExtractorEditPane( parent, _txn, _testcase, _repository )
                                   : new ExtractorEditPane( parent, _repository, _testcase, _txn, _existing );
         _pane.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
         // The pane calls setProblem or clearProblem as its configuration changes. These callbacks
         // are the only thing that switches the OK button.
         _pane.setProblemListener( new ExtractorEditPane.ProblemListener()
         {
            public void setProblem( String message, boolean config_ok )
            {
               // If the configuration is usable, the message is shown only as a warning and OK
               // stays enabled. If it is not, the message becomes an error and OK is disabled.
               if ( config_ok )
                  setMessage( message, IMessageProvider.WARNING );
               else
                  setErrorMessage( message );
               setOkStatus( config_ok );
            }

            public void clearProblem()
            {
               // Both the error message and the plain message are cleared, so no text from an
               // earlier state stays on screen.
               setErrorMessage( null );
               setMessage( null );
               setOkStatus( true );
            }
         } );
         return _pane;
      }

      @Override
      protected HttpExtractor createActor()
      {
         // The pane is created in createDialogAreaControl. This method therefore relies on the
         // dialog area having been built first.
         return _pane.createActor();
      }

      private final HttpTransaction _txn;
      private final HTTPTestCase _testcase;
      private final EditableHttpExtractor _existing;
      private ExtractorEditPane _pane;
   }
}
