package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class UrlGroupTree
	extends AbstractTreeUrlViewer
{
	public UrlGroupTree(
		Composite parent,
		int style,
		boolean using_columns)
	{
		super( parent, style, using_columns);
        // Hash lookup relies on UrlGroup.equals() and hashCode(), which depend on the name, parent
        // and class. A rebuilt tree therefore maps onto the same items.
        _viewer.setUseHashlookup( true );
		_viewer.setContentProvider( new UrlGroupContentProvider() );
		if ( !using_columns )
		{
			// In column mode each column supplies its own label provider.
			_viewer.setLabelProvider( new UrlGroupLabelProvider() );
		}
		_viewer.getControl().addDisposeListener (new DisposeListener() {

            @Override
            public void widgetDisposed( DisposeEvent e )
            {
                // This stops the synchronizer from tracking test cases after the control is gone.
                detachListeners();
            }
        });
    }


    protected void updateSelectedTestcases( Collection<HTTPTestCase> testcases )
    {
		// The old synchronizer is detached before a new one is built, so the previous test cases
		// stop feeding the discarded tree.
		detachListeners();
    	// Expansion is captured before setInput() replaces the tree. It is restored afterwards and
    	// matches new groups that are equal by name and parent.
    	final TreePath[] expanded_paths = _viewer.getExpandedTreePaths();
    	_visible_testcases = testcases;
    	if ( _grouping_parameters == null )
    	{
    		// No parameters have been set yet, so use the defaults
    		_grouping_parameters = new UrlGroupingParameters();
    	}
    	_synchronizer = new UrlGroupSynchronizer( getControl().getDisplay(), _grouping_parameters, testcases);
    	UrlRootGroup root = _synchronizer.getRoot();
        _viewer.setInput( root );
        // Stored listeners are added to each new root because detachListeners() removed them from
        // the old one.
        for( UrlGroupListener listener : _listeners )
        {
        	root.addGroupListener( listener);
        }
        if ( expanded_paths.length > 0 )
        {
        	_viewer.setExpandedTreePaths( expanded_paths );
        }
    }

    void detachListeners()
    {
    	// Clearing _synchronizer at the end makes repeat calls do nothing.
    	if ( _synchronizer == null )
    	{
    		return;
    	}
    	for ( HTTPTestCase testcase : _visible_testcases )
    	{
    		_synchronizer.detachFrom(testcase, false);
    	}
		for( UrlGroupListener listener : _listeners )
		{
			_synchronizer.getRoot().removeGroupListener( listener );
		}
		_synchronizer = null;
    }

    // -----------------------------------------------------------------------
    /**
     * Updates the nature in which transactions are aggregated by this viewer.
     * If the viewer already has input, the visible test cases are
     * re-aggregated using the updated parameters.
     *
     * @param params a non-null set of grouping parameters according to which
     * transactions displayed by this viewer are to be aggregated.
     */
    public void setGroupingParameters(
    	UrlGroupingParameters params )
    {
    	Assert.isNotNull( params );

    	// NB: updateSelectedTestcases() must only be called once the change is made to
    	// _grouping_parameters, so that the synchronizer created therein will use the
    	// new parameters.
    	_grouping_parameters = params;
    	// Before any input is set, the parameters are only stored, and setInput() applies them
    	// later.
    	if ( _synchronizer != null )
    	{
    		updateSelectedTestcases(_visible_testcases);
    	}
    }

	// -----------------------------------------------------------------------
    @Override
    public void setInput(
    	Collection<HTTPTestCase> testcases )
    {
    	updateSelectedTestcases( testcases );
    }

    // -----------------------------------------------------------------------
    @Override
    public Collection<HTTPTestCase> getVisibleTestcases()
    {
    	return ( Collections.unmodifiableCollection( _visible_testcases ));
    }

    // -----------------------------------------------------------------------
    @Override
    public void select(
    	Collection<?> elements )
    {
    	// Perform any necessary type conversion, such as when the main viewer
    	// is asked to make a selection that it considers valid and for which
    	// it requests the detail viewer to do the same, but the detail viewer,
    	// using a slightly different mapping between transaction and group
    	// selection, is not able to do so.
    	final Collection<UrlGroup> groups = new ArrayList<UrlGroup>( elements.size() );
    	for ( Object element : elements )
    	{
    		if ( element instanceof HttpTransaction )
    		{
    			final HttpTransaction txn = (HttpTransaction)element;
    			// A transaction becomes its containing match group. If no group is found, the null
    			// fails the UrlGroup test below and is skipped.
    			element = getGroup( txn );
    		}
    		if ( element instanceof UrlGroup )
    		{
    			groups.add( (UrlGroup)element );
    		}
    	}
    	super.select( groups );
    }

    // -----------------------------------------------------------------------
    public UrlMatchGroup getGroup(
    	HttpTransaction txn )
    {
    	UrlMatchGroup txnmatch = null;
    	if ( txn != null )
    	{
    	    // A non-null transaction requires input to have been set, because _synchronizer is
    	    // null until then.
    	    txnmatch = _synchronizer.getRoot().findTransaction( txn );
    	}
       	return txnmatch;
    }


    // -----------------------------------------------------------------------
    public void setTreeLabelProviderCache( Map<?,?> cache )
    {
    	IContentProvider cp = _viewer.getContentProvider();
    	if ( cp instanceof UrlGroupContentProvider )
    	{
    		((UrlGroupContentProvider)cp).setGroupCache( cache );
    	}
    }

    // -----------------------------------------------------------------------
    @Override
    public void refresh()
    {
    	// Refreshing rebuilds the whole group tree from the visible test cases, not just the
    	// labels.
    	updateSelectedTestcases( _visible_testcases );
    }


   // -----------------------------------------------------------------------
    public UrlRootGroup getRoot()
    {
        if ( _synchronizer == null )
        {
            return null;
        }
        return _synchronizer.getRoot();
    }

	// -----------------------------------------------------------------------
	/**
	 *  Adds a listener
	 */
	public void addListener( UrlGroupListener listener )
	{
		if ( listener == null )
		{
			throw new NullPointerException( "listener" );
		}
		// The listener is kept so it can be added again to every root created later.
		_listeners = ArrayUtils.addTo( _listeners, listener );
		if ( _synchronizer != null )
		{
			_synchronizer.getRoot().addGroupListener( listener );
		}
	}

    // -----------------------------------------------------------------------
	/**
	 *  Removes a listener
	 */
	public void removeListener( UrlGroupListener listener )
	{
		_listeners = ArrayUtils.removeFrom( _listeners, listener );
		if ( _synchronizer != null )
		{
		    _synchronizer.getRoot().removeGroupListener( listener );
		}
	}


    // -----------------------------------------------------------------------
	// Instance Variables
	// -----------------------------------------------------------------------
    private Collection<HTTPTestCase> _visible_testcases = Collections.emptyList();
    private UrlGroupSynchronizer _synchronizer = null;
    private UrlGroupingParameters _grouping_parameters;
    private UrlGroupListener[] _listeners = new UrlGroupListener[0];

	// -----------------------------------------------------------------------
	//	Statics
	// -----------------------------------------------------------------------
	/** Depth value indicating that the first "level" in the tree hierarchy
	 * reflects differentiation according to protocol, which consists of values
	 * like "http" and "https" */
	public static final int LEVEL_PROTOCOL = 1;
	/** Depth value indicating that the second "level" in the tree hierarchy
	 * reflects differentiation according to host name */
	public static final int LEVEL_HOST = 2;
}
