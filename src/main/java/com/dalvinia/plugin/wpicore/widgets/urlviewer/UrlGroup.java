package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.graphics.Image;

// ---------------------------------------------------------------------------
/**
 * A container designed to aggregate {@link HttpTransaction}s, and aggregated
 * {@link UrlGroup}s, for organization of collections of HTTP transactions.
 *
 * A url group represents an node in a tree of topically organized entries, not
 * unlike a folder in a filesystem.  Contrary to a filesystem folder however,
 * a UrlGroup's description will dynamically change as content is added to the
 * node.
 */
public abstract class UrlGroup
{
	// -----------------------------------------------------------------------
	/**
	 * Creates a new UrlGroup.
	 *
	 * @param parent the immediate ancestor of this group, or null for the
	 * internal root group
	 * @param name a non-null short, human-readable description that aids the
	 * user in determining the correct leaf of the url describing group.
	 * @param children this node's group of children.  A live view of this
	 * collection will be obtainable via {@link #getChildren()}, so modification
	 * of this collection must be used with caution by subclasses
	 * @throws NullPointerException if {@code name} or {@code children} is null
	 */
	protected UrlGroup(
		UrlGroup parent,
		String name,
		Map<String,UrlGroup> children )
	{
		_parent = parent;	// no validation, since could be null for root
		if ( name == null )
		{
			throw new NullPointerException( "name" );
		}
		_name = name;
		if ( children == null )
		{
			throw new NullPointerException( "children" );
		}
		// The map is stored as given, not copied. Its iteration order decides the order of
		// getChildren() and getGroupedTransactions().
		_children = children;
	}

	// -----------------------------------------------------------------------
	/**
	 * Convenience constructor supporting subclasses for which the default
	 * {@link Map} implementation is desirable.  A {@link TreeMap} will be used
	 * for child storage.
	 */
	public UrlGroup(
		UrlGroup parent,
		String name )
	{
		// A TreeMap keeps children sorted by name. Its natural ordering throws on a null name in
		// getChild().
		this( parent, name, new TreeMap<String,UrlGroup>() );
	}

    // -----------------------------------------------------------------------
    /** Retrieves the parent of the current UrlGroup, or null if this group
     * has no parent.
     */
    public UrlGroup getParent()
    {
    	return _parent;
    }

    // -----------------------------------------------------------------------
    /** Retrieves the children of the current UrlGroup.
     *
     * @return an unmodifiable live view of this group's immediate children,
     * which reflects later additions to or removals from this group.
     */
    public Collection<UrlGroup> getChildren()
    {
    	// This view is live, so iterating it while children are added or removed on the same group
    	// can fail.
    	return Collections.unmodifiableCollection( _children.values() );
    }

    public Map<String,UrlGroup> getChildMap()
    {
        return Collections.unmodifiableMap( _children );
    }

    public int getChildCount()
    {
    	return _children.size();
    }

    public boolean hasChildren()
    {
    	return !_children.isEmpty();
    }

    /**
     * This counts only child groups. A subclass holding transactions directly still reports empty
     * here unless it overrides this.
     */
    public boolean isEmpty()
    {
    	return ( _children.isEmpty() );
    }

    // -----------------------------------------------------------------------
    /**
     * Retrieves the child of the current UrlGroup matching the specified name.
     * A new group will be created if necessary, and listeners on the root
     * group notified via {@link UrlRootGroup#fireGroupAdded(UrlGroup)}.
     *
     * @param name a child identifier, as specified for the subclass
     * @return a UrlGroup with the appropriate tag as a child of this group
     * @throws IllegalArgumentException if the specified value is not possible
     * for aggregation in this group.
     */
    protected UrlGroup getChild(
    	String name )
    {
    	// Get-or-create: a group is built and announced only the first time a name is seen.
    	// Repeated calls with the same name return the same instance.
    	UrlGroup child = _children.get( name );
    	if ( child == null )
    	{
    		child = createChild( name );
    		// The child goes into the map before listeners hear of it, so a viewer calling
    		// getChildren() from the event already sees it.
    		_children.put( name, child );
    		getRoot().fireGroupAdded( child );
    	}
    	return child;
    }

    // -----------------------------------------------------------------------
    /** Locates the root of the group parent chain */
    protected UrlRootGroup getRoot()
    {
    	// Every non-root group must have a UrlRootGroup ancestor. If the chain ends at null first,
    	// the next getParent() call throws a NullPointerException.
    	UrlGroup group = this;
    	while ( !(group instanceof UrlRootGroup) )
    	{
    		group = group.getParent();
    	}
    	return (UrlRootGroup)group;
    }

    // -----------------------------------------------------------------------
    /** Method required of subclasses for the implementation of
     * {@link #getChild(String)}, which will add the new instance to this
     * group's internal collection and refresh listeners as appropriate.
     *
     * @param name a child identifier, as specified for the subclass
     * @return a group with a tag that would be appropriate as a child of this
     * group (not part of this group's internal collection, and lacking listener
     * refresh).
     * @throws IllegalArgumentException if the specified value is not possible
     * for aggregation in this group.
     */
    protected abstract UrlGroup createChild( String name );

	// -----------------------------------------------------------------------
	/**
	 * Add the specified {@link HttpTransaction} to this
	 * group. Any internally managed groupings, and/or their statistics, will be
	 * updated to take the new information into account.
	 *
	 * @param txn a non-null transaction to be added to this group
	 */
	protected abstract void addTransaction(
		HttpTransaction txn );

	// -----------------------------------------------------------------------
	/**
	 * Removes the specified {@link HttpTransaction} from this
	 * group. Any internally managed groupings, and/or their statistics, will be
	 * updated to reflect the effect of removing the specified transaction.
	 *
	 * @param txn a non-null transaction to be removed from this group
	 * @return whether this group should be removed from its parent
	 */
	protected abstract boolean removeTransaction(
		HttpTransaction txn );

    // -----------------------------------------------------------------------
	/**
	 * Removes the specified transaction from the named child, removing the
	 * child if it no longer applies.
	 * @return whether this group is now empty
	 */
	protected boolean removeTransactionFromChild(
		String childname,
		HttpTransaction txn )
	{
		UrlGroup child = _children.get( childname );
		if ( child == null )
		{
			// An unknown child name changes nothing, and this group is not reported empty.
			return false;
		}
		final boolean removechild = child.removeTransaction( txn );
		if ( !removechild )
		{
			return false;
		}
		//	This is a node to which the specified transaction
		//	no longer applies, so remove the group from the parent and
		//	notify listeners as appropriate.
		child = _children.remove( childname );
		getRoot().fireGroupRemoved( child );
		// Returning emptiness lets the caller remove this group in turn, so emptied groups are
		// pruned upward level by level.
		return isEmpty();
	}

	// -----------------------------------------------------------------------
	/**
	 * Attempts to find a group suitable for aggregation of the specified
	 * transaction within the set of groups contained by this group.
	 * Conveniently, if the specified {@link HttpTransaction}
	 * is not contained by this group or any of its children, this method will
	 * return null.
	 * @param http_txn the transaction to look for
	 * @return the matching group, or null
	 */
   public abstract UrlMatchGroup findTransaction( HttpTransaction http_txn );

	// -----------------------------------------------------------------------
	public final String getName()
	{
		return _name;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	// -----------------------------------------------------------------------
	/**
	 * Get the URL from this grouping level
	 * @return the URL from this level
	 */
	public abstract String getUrl();

	// -----------------------------------------------------------------------
	/**
	 * Get the URL for this grouping level
	 */
	protected abstract StringBuilder assembleUrl();

	// -----------------------------------------------------------------------
	/**
	 * Get the image associated with this grouping level.
	 * @return the image associated with this grouping level, or {@code null}
	 */
	public Image getImage()
	{
		return _image;
	}

	// -----------------------------------------------------------------------
	/**
	 *  Set the image to be used to describe this group
	 * @param img the image to use; if {@code null}, then the getImage()
	 * method will return {@code null} until an image is specified
	 */
	protected void setImage(
		Image img )
	{
		_image = img;
		// The flag records that an image was set explicitly, even a null one, as distinct from
		// never set.
		_image_set = true;
	}


	// -----------------------------------------------------------------------
	/** Get the {@link FieldFacade}s represented by this group */
	public abstract Collection<FieldFacade> getFields();



	/**
	 * The base version gathers only from children. A group holding transactions itself must
	 * override this to include them. The LinkedHashSet drops duplicates and keeps first-seen
	 * order.
	 */
	public Set<HttpTransaction> getGroupedTransactions() {
	    Set<HttpTransaction> transactions = new LinkedHashSet<>();
	    for(UrlGroup child : this.getChildren()) {
	        transactions.addAll(child.getGroupedTransactions());
	    }
	    return transactions;
	}

	// -----------------------------------------------------------------------
	/** Group equality is based on location in the group naming hierarchy. */
	@Override
	public boolean equals(
		Object obj )
	{
		if ( obj == this )
		{
			return true;
		}

		// An exact class match is required, so groups of different subclasses with the same name
		// and parent are never equal. This agrees with hashCode, which mixes in the class.
		if ( (obj == null) || (obj.getClass() != this.getClass()) )
		{
			return false;
		}

		final UrlGroup that = (UrlGroup)obj;
		// Only the name and parent take part. Children and image do not, so a group keeps the same
		// identity as its contents change.
		return _name.equals( that._name )
			&& Utils.equal( _parent, that._parent );
	}

    // -----------------------------------------------------------------------
    /** Hash combining the group's name, parent and class */
    @Override
    public int hashCode()
    {
        // The rotations shift the parent and class hashes into different bit positions, so they do
        // not cancel against the name hash when values coincide.
        return _name.hashCode()
        ^ Integer.rotateLeft( Utils.lookupHash( _parent ), 10 )
        ^ Integer.rotateRight( getClass().hashCode(), 4 );
    }

	// -----------------------------------------------------------------------
	/**
	 * The image associated with this grouping level.
	 */
	private Image _image = null;

	protected boolean _image_set = false;

	/** May only be {@code null} for the root group. */
	private final UrlGroup _parent;

	/** May never be {@code null}. */
	private final String _name;

	/**
	 * Subclasses that change this map directly bypass the add and remove events fired by
	 * getChild() and removeTransactionFromChild().
	 */
	protected final Map<String,UrlGroup> _children;
}
