/*
 * Mirrors the current values of a ParameterProvider in a read-only text control: one dataset name
 * per line, followed by indented field=value lines, with released datasets marked. As a listener,
 * the provider calls valueRetrieved and rowReleased, which update two shared collections and
 * request a redraw. run, executed later through AsyncUpdater, rebuilds the whole text. Access to
 * the shared state is synchronized on this object, and requestUpdate keeps at most one redraw
 * pending.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.param.MissingParameterException;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterProviderListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Provides state information to a tree-like text control.
 */
public class ParameterProviderStateTree
  implements ParameterProviderListener, Runnable
{
  public ParameterProviderStateTree( Composite parent )
  {
    _text = new Text( parent,
      SWT.MULTI | SWT.BORDER );
    _text.setEditable( false );
  }

  /**
   * Shows the empty message through AsyncUpdater and empties both collections, but keeps the
   * provider registered, so later callbacks refill them.
   */
  public synchronized void clear()
  {
    AsyncUpdater.getInstance().updateText( _text,
      TextFactory.getText( "ParameterProvider.empty.message" ) );
    _datasets.clear();
    _released.clear();
  }

  public synchronized void setProvider( ParameterProvider provider )
  {
    // Setting the same provider again is a no-op, so it is never registered twice as a listener.
    if (_provider == provider)
    {
      return;
    }

    if (_provider != null)
    {
      _provider.removeListener( this );
    }
    _provider = provider;
    _datasets.clear();
    _released.clear();
    // Requested before seeding, so the text is redrawn even when the provider holds no values or
    // the provider is null.
    requestUpdate();
    if (_provider != null)
    {
      _provider.addListener( this );
      // Seeds the collections with the values the provider holds now, through the same
      // valueRetrieved path a callback uses.
      for (String dataset : _provider.getDatasetNames())
      {
        for (String field : _provider.getDatasetFieldNames( dataset ))
        {
          ParamID id = new ParamID( dataset, field );
          try
          {
            byte[] value = _provider.peekValue( new ParamID( dataset, field ) );
            if (value != null)
            {
              valueRetrieved( id, value );
            }
          }
          catch (MissingParameterException mpe)
          {
            // A missing parameter is logged and skipped, so the remaining fields still load.
            Debug.log.out( "ParameterProviderStateTree - unable to peek value " +
              "for parameter identified by provider", mpe );
          }
        }
      }
    }
  }

  public Control getControl()
  {
    return _text;
  }

  public synchronized void valueRetrieved( ParamID param, byte[] value )
  {
    // A new value clears the dataset's released mark, and removing that mark counts as a change
    // even if the value itself is unchanged.
    boolean changed = _released.remove( param.getDataset() );
    Map<String, String> fields = _datasets.get( param.getDataset() );
    if (fields == null)
    {
      fields = new TreeMap<String, String>();
      _datasets.put( param.getDataset(), fields );
    }
    // Bytes are decoded with the platform default charset.
    String newval = new String( value );
    String oldval = fields.put( param.getField(), newval );
    // oldval is null for a new field, so a first value always counts as a change.
    changed |= !newval.equals( oldval );
    if (changed)
    {
      requestUpdate();
    }
  }

  public synchronized void rowReleased( String dataset )
  {
    // Set.add returns false for a dataset already released, so repeated releases trigger no
    // redraw.
    if (_released.add( dataset ))
    {
      requestUpdate();
    }
  }

  /**
   * Signals an update to the underlying tree control,
   * if one has not already been requested as of yet.
   */
  private void requestUpdate()
  {
    if (_update_scheduled)
    {
      return;
    }
    AsyncUpdater.asyncIfNotDisposed( _text, this );
    // Set while the caller holds the lock, since every caller is synchronized, and cleared at the
    // start of run.
    _update_scheduled = true;
  }

  /**
   * Do not call directly; must only
   * be called by the AsyncUpdater
   */
  public synchronized void run()
  {
    // Cleared first so that the next change after this rebuild schedules a new run.
    _update_scheduled = false;
    if (_datasets.isEmpty())
    {
      _text.setText( TextFactory.getText( "ParameterProvider.empty.message" ) );
      return;
    }
    StringBuilder builder = new StringBuilder( 1024 );
    // Both levels are TreeMaps, so datasets and fields appear sorted by name; for example, dataset
    // users with name=bob and id=7 renders "users", "  id=7", "  name=bob".
    for (Map.Entry<String, Map<String, String>> datasets : _datasets.entrySet())
    {
      String name = datasets.getKey();
      if (_released.contains( name ))
      {
        name = TextFactory.getText( "ParameterProvider.released", new Object[]{ name } );
      }
      builder.append( name );
      builder.append( '\n' );
      for (Map.Entry<String, String> fields : datasets.getValue().entrySet())
      {
        builder.append( "  " );
        builder.append( fields.getKey() );
        builder.append( '=' );
        builder.append( fields.getValue() );
        builder.append( '\n' );
      }
    }
    _text.setText( builder.toString() );
  }

  private final Text _text;
  private ParameterProvider _provider;
  private final Map<String, Map<String, String>> _datasets =
    new TreeMap<String, Map<String, String>>();
  private final Set<String> _released = new HashSet<String>();
  private boolean _update_scheduled = false;
}
