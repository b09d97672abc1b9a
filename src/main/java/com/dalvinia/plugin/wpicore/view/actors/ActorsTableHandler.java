/*
 * Feeds a TableManager the assignment rows held in _viewer_data and draws each row with the
 * current list provider. Most listener callbacks do nothing. To load rows, set the provider, call
 * resetInput, call includeActors once per transaction, then call refreshInput. Edits, additions
 * and removals update _viewer_data and the table manager one row at a time so that the two stay in
 * step.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ActorsTableHandler implements TableManagerListener
   {
   public String getTooltip( Object item, int column )
      {
      return null;
      }

   public Image getImage( Object item, int column )
      {
      // Requires setListProvider to have run first; a null provider throws NullPointerException
      // here.
      return _list_provider.getIconImageForData( item );
      }

   public String getText( Object item, int column )
      {
      return _list_provider.getDescriptionForData( item ).toString();
      }

   public Object[] getElements()
      {
      // Returns a snapshot array, so later changes to the rows are not reflected in it.
      return _viewer_data.toArray();
      }

   public void handleEvent( Event e )
      {
      }

   public void textModified( Object item, int rowIndex, int columnIndex, String newText )
      {
      }

   public Object getEmptyRowItem()
      {
      return null;
      }

   public void columnSelected( int column )
      {
      }

   public void keyPressed( KeyEvent e, int row, int column, String text )
      {
      }

   public void keyReleased( KeyEvent e, int row, int column, String text )
      {
      }

   public boolean isEditable( Object item, int column )
      {
      // double click brings up the edit dialog directly
      _edit_action.edit( item );
      // Serves as the double-click hook: it opens the edit dialog and returns false, so no
      // in-place cell editor starts.
      return false;
      }

   public void columnModified( String text, Object item, int column )
      {
      }

   public void editStarted()
      {
      }

   public void editCompleted()
      {
      }

   public ComboData getComboItems( int column, int row )
      {
      return null;
      }

   public Listener getColumnListener( int columnIndex )
      {
      return null;
      }

   public void initializeItem( Object element )
      {
      }

   public RGB getBackground( Object element, int column )
      {
      return null;
      }

   public RGB getForeground( Object element, int column )
      {
      return null;
      }

   public boolean validToSave()
      {
      return false;
      }

   public ActorListProvider<?> getListProvider()
      {
      return _list_provider;
      }

   public void setListProvider( ActorListProvider<?> alp )
      {
      // Changing the provider leaves the old rows in place; rebuild them with resetInput and
      // includeActors.
      _list_provider = alp;
      }

   void refreshInput()
      {
      // Replaces the whole table input with the current rows.
      _table_manager.setInput( getElements() );
      }

   void resetInput()
      {
      // Only the backing rows are cleared; the table shows the old rows until refreshInput.
      _viewer_data.clear();
      }

   void includeActors( HttpTransaction txn )
      {
      // Appends, so rows from several transactions accumulate.
      _viewer_data.addAll( _list_provider.getAssignments( txn ) );
      }

   void createActor( IShellProvider sheller, HttpTransaction txn, HTTPTestCase testcase, Repository repo,
                     ActorCreationOption aco )
      {
      // The default edit target comes from the rows now shown; if it is null, the dialog creates a
      // new actor.
      editActor( sheller, txn, testcase, repo, aco,
                 aco.findDefaultEditTarget( _viewer_data, txn ) );
      }

   <A extends Actor> void editActor( IShellProvider sheller, HttpTransaction txn, HTTPTestCase testcase, Repository repo,
                                     ActorCreationOption<A> aco, SourceActorAssignment<A> aa )
      {
      // The cast assumes the provider handles the same actor type as the option; a null result
      // means the dialog was canceled.
      EditedActor<A> edited = ((ActorListProvider<A>) _list_provider).openEditDialog( sheller.getShell(), txn, testcase, repo, aco, aa );
      if ( edited == null )
         {
         return;
         }

      if ( edited.isSameActor() )
         {
         // The assignment object is unchanged, so the row only needs redrawing.
         _table_manager.updateItem( edited._edited );
         }
      else
         {
         if ( edited._edited != null )
            {
            // put the new actor in place of the old one in the data model
            int index = _viewer_data.indexOf( edited._edited );
            // The replacement takes the old row's position in the data, so the order of the rows
            // is preserved.
            _viewer_data.set( index, edited._created );

            // at this point we can just do a replace
            _table_manager.replaceItem( edited._edited, edited._created );
            }
         else
            {
            // just add it
            _viewer_data.add( edited._created );
            // A brand-new actor goes to the end of both the data and the table.
            _table_manager.addItem( edited._created, false );
            }
         }
      }

   <A extends Actor> void addActors( HttpTransaction target, A[] actors )
      {
      // now add them
      _list_provider.getListAccessor();
      // Every given actor goes into the one list of the target transaction.
      ActorList<A> lst = ((ActorListProvider<A>) _list_provider).getListAccessor().getListFrom( target );
      for ( A a : actors )
         {
         // clear the tag
         a.setTag( null );
         SourceActorAssignment<A> saa = new SourceActorAssignment<A>( lst, a, target );
         // Adds the actor to the model before showing its row.
         saa.create();
         _viewer_data.add( saa );
         _table_manager.addItem( saa, false );
         }
      }

   public IStructuredSelection getSelectedAssignments()
      {
      // The viewer's selection is cast to a structured selection of assignment rows.
      return (IStructuredSelection) _table_manager.getViewer().getSelection();
      }

   public void removeSelectedAssignments()
      {
      Object[] assignments = getSelectedAssignments().toArray();

      // if any selected actor has a tag, ask for confirmation once
      for ( int index = assignments.length - 1; index >= 0; index-- )
         {
         // Scans until the first tagged actor, so one confirmation covers the whole selection, and
         // canceling it removes nothing.
         ActorAssignment<? extends Actor> aa = (ActorAssignment<? extends Actor>) assignments[index];
         if ( aa._actor.getTag() != null )
            {
            String type = _list_provider.getActorName();
            if ( !MessageDialog.openConfirm( _table_manager.getViewer().getControl().getShell(),
                                             TextFactory.getText( "ActorsView.confirm_remove_title", new Object[] {type} ),
                                             TextFactory.getText( "ActorsView.confirm_remove_message", new Object[] {type} ) ) )
               {
               return;
               }
            // Stops after one confirmed prompt so that the user is not asked again for other
            // tagged actors.
            break;
            }
         }
      // we still delete ALL of them, regardless
      for ( int index = 0; index < assignments.length; index++ )
         {
         ((ActorAssignment<? extends Actor>) assignments[index]).delete();
         }

      // remove them from the view
      _table_manager.removeItems( assignments );
      // Drops the removed rows from the backing data as well, so a later refreshInput does not
      // bring them back.
      _viewer_data.removeAll( Arrays.asList( assignments ) );
      }

   ActorsTableHandler( ActorsView.EditAction edit )
      {
      // Used by isEditable to open the edit dialog.
      _edit_action = edit;
      }

   /**
    * Constructed with this handler as its listener, so the table pulls rows, text and icons from
    * it.
    */
   final TableManager _table_manager = new TableManager( this );
   /**
    * List order is the row order in the table.
    */
   private final List<SourceActorAssignment<?>> _viewer_data = new LinkedList<SourceActorAssignment<?>>();
   /**
    * Stays null until setListProvider is called.
    */
   private ActorListProvider<?> _list_provider = null;
   private final ActorsView.EditAction _edit_action;
   }
