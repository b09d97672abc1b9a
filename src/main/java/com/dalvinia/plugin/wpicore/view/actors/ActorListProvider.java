/*
 * Wraps one ActorListAccessor, an icon name and an ordered list of creation options. Its methods
 * serve a table of SourceActorAssignment rows: they build the rows for a transaction, supply
 * icons, descriptions and localized names, and run the create or edit dialog. When a dialog
 * returns a different actor, the old assignment is deleted before the new one is created.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.processor.UserVariableClearanceProcessor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides services for a list of {@link com.dalvinia.net.http.actors.ActorList}s. This base class
 * contains the implementation necessary to support all actor types; it should never be instantiated directly since
 * it contains no actor type-specific functionality.
 */
public class ActorListProvider<A extends Actor>
   {
   /**
    * Key looked up in WPImageCache for both the icon image and its descriptor.
    */
   protected final String _base_img_name;
   /**
    * Kept in order: getEditOptionFor and getFirstCreationOption each return the first match, so
    * earlier options take priority.
    */
   private final List<ActorCreationOption<A>> _create_options;
   private final ActorListAccessor<A> _list_accessor;

   protected ActorListProvider( String img_name, ActorListAccessor<A> accessor, List<ActorCreationOption<A>> options )
      {
      _create_options = options;
      _list_accessor = accessor;
      _base_img_name = img_name;
      }

   /**
    * Arrays.asList gives a fixed-size list backed by the varargs array.
    */
   protected ActorListProvider( String img_name, ActorListAccessor<A> accessor, ActorCreationOption<A>... options )
      {
      this( img_name, accessor, Arrays.asList( options ) );
      }

   // for custom filtering behavior, override this method
   public Collection<SourceActorAssignment<A>> getAssignments( HttpTransaction txn )
      {
      ActorList<A> actors = _list_accessor.getListFrom( txn );
      // Sized to the whole list because it is an upper bound; hidden actors just leave the list
      // shorter.
      List<SourceActorAssignment<A>> assignments = new ArrayList<SourceActorAssignment<A>>( actors.size() );
      for ( int i = 0; i < actors.size(); i++ )
         {
         A actor = actors.get( i );
         if ( isDisplayable( actor ) )
            {
            // Each row records the source list and transaction so that it can later delete or
            // recreate the actor there.
            assignments.add( new SourceActorAssignment<A>( actors, actor, txn ) );
            }
         }
      return assignments;
      }

   // for custom behavior, override this method
   protected boolean isDisplayable( A actor )
      {
      // The show-all property wins over every filter below.
      if ( SystemProperties.getInstance().getShowAllActors() )
         {
         return true;                     // show all actors
         }
      else if ( "CookieApplicator".equals( actor.getTag() ) )
         {
         // don't display cookie applicators
         return false;
         }
      // don't display clearance processors
      else if ( actor instanceof UserVariableClearanceProcessor )
         {
         return false;
         }
      // last ditch
      else
         {
         // Anything not filtered above is shown only if it is non-null.
         return actor != null;
         }
      }

   // for custom icon behavior, override this method
   protected Image getIconImageFor( SourceActorAssignment<A> actor )
      {
      return getBaseIconImage();
      }

   public Image getIconImageForData( Object item )
      {
      // Table items are expected to be SourceActorAssignment rows; any other object fails the cast
      // with ClassCastException.
      return getIconImageFor( (SourceActorAssignment<A>) item );
      }

   public Image getBaseIconImage()
      {
      return WPImageCache.getInstance().getImage( _base_img_name );
      }

   public ImageDescriptor getBaseIconImageDescriptor()
      {
      return WPImageCache.getInstance().getImageDescriptor( _base_img_name );
      }

   public A getActorFromData( Object item )
      {
      return ((SourceActorAssignment<A>) item)._actor;
      }

   public EditedActor<A> openEditDialog( Shell s, HttpTransaction target, HTTPTestCase testcase, Repository repo,
                                         ActorCreationOption<A> opt, SourceActorAssignment<A> editing )
      {
      // A null old actor means the dialog creates a new actor instead of editing one.
      A old_actor = null;
      if ( editing != null )
         {
         old_actor = editing._actor;
         }

      ActorCreationDialog<? extends A> dialog = opt.createDialog( s, target, testcase, repo, old_actor );
      // Blocking makes open() return only after the dialog closes, so getActor() then reads the
      // final result.
      dialog.setBlockOnOpen( true );
      dialog.open();
      A prepped = dialog.getActor();
      if ( prepped == null )
         {
         return null;  // canceled
         }

      // Clearing the tag keeps the actor visible, because tagged cookie applicators are hidden,
      // and removeSelectedAssignments asks for confirmation only for tagged actors.
      prepped.setTag( null );

      // The new row targets the list of the given target transaction.
      SourceActorAssignment<A> created_actor =
            new SourceActorAssignment<A>( _list_accessor.getListFrom( target ), prepped, target );

      EditedActor<A> edited = new EditedActor<A>( editing, created_actor );
      // When EditedActor judges the result to be the same actor, nothing is deleted or created and
      // the caller only redraws the row.
      if ( !edited.isSameActor() )
         {
         // delete the old actor
         if ( editing != null )
            {
            // Delete comes before create, so the old and new actors are never both in the list.
            editing.delete();
            }

         // add the new actor
         created_actor.create();
         }

      return edited;
      }

   /**
    * Returns the first assignment that the option can edit and that belongs to the given
    * transaction, or null so that the caller creates a new actor.
    */
   static <A extends Actor> SourceActorAssignment<A> findFirstEditableTarget(
         Collection<SourceActorAssignment<A>> actors,
         HttpTransaction txn,
         ActorCreationOption<A> opt )
      {
      for ( SourceActorAssignment<A> aa : actors )
         {
         // we are permitted to edit this if the option supports editing targets, and the
         // target transaction is the same
         if ( opt.supportsEditing( aa ) && aa._transaction.equals( txn ) )
            {
            return aa;
            }
         }
      return null;
      }

   // find the targeted edit option for this item
   public ActorCreationOption<A> getEditOptionFor( SourceActorAssignment<A> saa )
      {
      for ( ActorCreationOption<A> opt : _create_options )
         {
         if ( opt.supportsEditing( saa ) )
            {
            return opt;
            }
         }
      return null;
      }

   // get the options for creation
   public List<ActorCreationOption<A>> getCreationOptions()
      {
      // Callers get a read-only view and cannot change the options.
      return Collections.unmodifiableList( _create_options );
      }

   // get the first enabled option
   public ActorCreationOption<A> getFirstCreationOption( HttpTransaction txn )
      {
      // A null transaction yields null without checking any option.
      if ( txn != null )
         {
         for ( ActorCreationOption<A> opt : _create_options )
            {
            if ( opt.isEnabledFor( txn ) )
               {
               return opt;
               }
            }
         }
      return null;
      }

   // for custom description behavior, override this method
   public CharSequence getDescription( A actor )
      {
      return actor.getDescription();
      }

   protected CharSequence getDescription( SourceActorAssignment<A> actor )
      {
      // Routes through the actor overload so that a subclass override of it also covers table
      // rows.
      return getDescription( actor._actor );
      }

   public CharSequence getDescriptionForData( Object item )
      {
      return getDescription( (SourceActorAssignment<A>) item );
      }

   public String getName()
      {
      return getNameAttribute( "_title" );
      }

   // get the name of the actor itself
   public String getActorName()
      {
      return getNameAttribute( "_type" );
      }

   // get the name for the specified action
   public String getActionText()
      {
      return getNameAttribute( "_action" );
      }

   private String getNameAttribute( CharSequence suffix )
      {
      // Example: an accessor whose actor type has the simple name Foo, with suffix "_title", looks
      // up "ActorsView.Foo_title".
      return TextFactory.getText( "ActorsView." + _list_accessor.getActorType().getSimpleName() + suffix );
      }

   public ActorListAccessor<A> getListAccessor()
      {
      return _list_accessor;
      }
   }
