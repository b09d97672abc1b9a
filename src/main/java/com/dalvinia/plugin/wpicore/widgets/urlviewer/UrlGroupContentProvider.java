/*
 * Feeds a JFace tree viewer from the hierarchy under a UrlRootGroup and keeps the viewer in step
 * with that hierarchy by registering itself as a group listener on the current input root.
 * inputChanged moves that registration from the old root to the new one and records the viewer.
 * Group additions and removals are pushed into an AbstractTreeViewer one node at a time.
 * Transaction changes drop the group from an externally supplied cache and then update only that
 * node. Registered tree-change listeners hear of each incremental change, and any other kind of
 * viewer just gets a full refresh.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;

import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

// ---------------------------------------------------------------------------
/**
 * JFace content provider supporting the display of ordered {@link UrlGroup}s
 *
 */
class UrlGroupContentProvider
	implements ITreeContentProvider,
		TypedContentProvider,
		UrlGroupListener,
			TreeContentChangeProvider
{

	@Override
	public void transactionAdded(
		UrlMatchGroup parent,
		HttpTransaction txn )
	{
		transactionCollectionChanged( parent );
	}


	@Override
	public void transactionRemoved(
		UrlMatchGroup parent,
		HttpTransaction txn )
	{
		transactionCollectionChanged( parent );
	}

    // -----------------------------------------------------------------------
	private void transactionCollectionChanged(
		UrlMatchGroup group )
	{
		// Only groups already present in the cache are acted on, so with no cache set, or after
		// dispose, a transaction change causes no viewer update at all.
		if ( (_group_cache == null) || (!_group_cache.containsKey( group)) )
		{
			return;
		}
		// The entry is evicted before the update so that whatever fills the cache recomputes the
		// value for this group instead of reusing the stale one.
		_group_cache.remove( group );
		if ( _viewer instanceof StructuredViewer )
		{
			final StructuredViewer strucviewer = (StructuredViewer)_viewer;
			// Null properties make the viewer relabel this single element rather than refreshing
			// the whole tree.
			strucviewer.update( group, null );
			for( TreeContentChangeListener listener : _listeners )
			{
				listener.treeNodeChanged( strucviewer, this, group );
			}
		}
		else
		{
		    _viewer.refresh();
		}
	}

	@Override
	public void groupRemoved(
		UrlGroup child )
	{
		if ( _viewer instanceof AbstractTreeViewer )
		{
			final AbstractTreeViewer viewer = (AbstractTreeViewer)_viewer;
			final UrlGroup parent = child.getParent();
			// The parent is read from the group itself, because
			// UrlGroup.removeTransactionFromChild fires this event after taking the child out of
			// the parent's map, so the map no longer holds it.
			viewer.remove( parent, new Object[] {child} );
			for( TreeContentChangeListener listener : _listeners )
			{
				listener.treeNodeRemoved( viewer, this, parent, child );
			}
		}
		else
		{
		    _viewer.refresh();
		}
	}

	@Override
	public void groupAdded(
		UrlGroup child )
	{
		if ( _viewer instanceof AbstractTreeViewer )
		{
			final AbstractTreeViewer viewer = (AbstractTreeViewer)_viewer;
			final UrlGroup parent = child.getParent();
			// UrlGroup.getChild puts the new child into its parent's map before firing, so the
			// child is already part of the model when the viewer inserts it here.
			viewer.add( parent, child );
			for( TreeContentChangeListener listener : _listeners )
			{
				listener.treeNodeAdded( viewer, this, parent, child );
			}
		}
		else
		{
		    _viewer.refresh();
		}
	}

	@Override
	public void inputChanged(
		Viewer viewer,
		Object oldInput,
		Object newInput )
	{
		// The old root is detached first so that its later changes no longer reach this viewer.
		if ( oldInput instanceof UrlRootGroup )
		{
			((UrlRootGroup)oldInput).removeGroupListener( this );
		}
		if ( _group_cache != null )
		{
			// Cached entries refer to groups of the previous input, so they are discarded.
			_group_cache.clear();
		}
		_viewer = viewer;
		if ( newInput instanceof UrlRootGroup )
		{
			((UrlRootGroup)newInput).addGroupListener( this );
		}
	}

	@Override
	public void dispose()
	{
		_viewer = null;
		_group_cache = null;
	}


	@Override
	public Object getParent(
		Object element )
	{
		if ( !(element instanceof UrlGroup) )
		{
			return null;
		}
		return (((UrlGroup)element).getParent());
	}

	@Override
	public boolean hasChildren(
		Object element )
	{
		if ( !(element instanceof UrlGroup) )
		{
			return false;
		}
		return (((UrlGroup)element).hasChildren());
	}

	/**
	 * @param parentElement the parent from which the children should be derived.
	 * @return the {@link UrlGroup#getChildren()} collection of a parent
	 * passed as a {@link UrlGroup} instance, or {@code null} if {@code
	 * parentElement} is not a {@link UrlGroup}.
	 */
	@Override
	public Object[] getChildren(
		Object parentElement )
	{
		if ( !(parentElement instanceof UrlGroup) )
		{
			return null;
		}
		// The array follows the iteration order of the group's child map, which is sorted by name
		// for groups built on the default TreeMap.
		return (((UrlGroup)parentElement).getChildren().toArray());
	}

	/**
	 * Convenience method mapping directly to
	 * {@link #getChildren(Object)}.
	 */
	@Override
	public Object[] getElements(
		Object input )
	{
		// The root's children become the top-level rows, so the root group itself is never shown
		// as a row.
		return getChildren( input );
	}

	/** Indicates the type of element provided by this content provider */
	@Override
	public ClassSet<?> getElementTypes()
	{
		return ClassSet.just( UrlGroup.class );
	}

	@Override
	public void addTreeElementListener( TreeContentChangeListener listener )
	{
		Assert.isNotNull(listener);
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	@Override
	public void removeTreeElementListener( TreeContentChangeListener listener )
	{
		_listeners = ArrayUtils.removeFrom( _listeners, listener );
	}

	/**
	 * The map is shared with the caller. Only its keys are checked, and entries are removed when
	 * their group's transactions change.
	 */
	void setGroupCache( Map<?,?> cache )
	{
		_group_cache = cache;
	}

	private Viewer _viewer = null;
	private Map<?,?> _group_cache = null;
	private TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];
}
