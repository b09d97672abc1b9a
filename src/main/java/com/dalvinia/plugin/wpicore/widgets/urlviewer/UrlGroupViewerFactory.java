/*
 * Builds UrlGroupTree viewers and remembers the label cache, grouping parameters and listeners
 * given to it. These settings are applied to each viewer it constructs and are also pushed
 * straight into the current _viewer when one exists. The default column shows group names, sorted
 * in reverse order.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.PropertyColumn;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

// ---------------------------------------------------------------------------
/**
 *  Factory for viewers presenting transactions as a tree of URL groups.
 *
 */
public class UrlGroupViewerFactory
	extends AbstractTreeUrlViewerFactory
{
	public UrlGroupViewerFactory()
	{
		super(TextFactory.getText(DEFAULT_VIEWER_ID), DEFAULT_IMAGE_NAME, DEFAULT_VIEWER_ID);
	}

	// -----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @noreference
	 */
	@Override
    protected SimpleUrlViewer constructViewer(
    	Composite parent,
    	int style)
    {
		// A non-empty column list makes UrlGroupTree skip installing its own label provider, so
		// the column's UrlGroupLabelProvider draws the rows instead.
		UrlGroupTree viewer = new UrlGroupTree(parent, style, !_columns.isEmpty() );
		if ( _tree_label_cache != null )
		{
			viewer.setTreeLabelProviderCache( _tree_label_cache );
		}
		// On a freshly built viewer, setGroupingParameters only stores the parameters, because no
		// synchronizer exists yet. With no parameters set here, the tree later falls back to
		// default UrlGroupingParameters.
		if ( _grouping_parameters != null )
		{
	        viewer.setGroupingParameters( _grouping_parameters );
		}
    	// The listeners are stored by the tree and attached to its root only once a synchronizer
    	// exists, which happens when input is first set.
    	for ( UrlGroupListener listener : _listeners )
    	{
    		viewer.addListener( listener );
    	}
      	return ( viewer );
    }

	@Override
	protected ColumnConfig createDefaultColumn()
	{
		return (new URLColumn());
	}

	static class URLColumn
		extends PropertyColumn<String>
	{
		URLColumn()
		{
			super(TextFactory.getText("URL"), String.class, UrlGroupLabelProvider.PROPERTY_URL_GROUP_NAME);
			setWidth(300);
		}

		@Override
		protected CellLabelProvider getLabelProvider( ColumnViewer viewer )
		{
			return (new UrlGroupLabelProvider());
		}

		@Override
		protected String getProperty(
				Object element )
		{
			if ( element instanceof UrlGroup )
			{
				return ((UrlGroup)element).getName();
			}
			return String.valueOf(element);
		}

		@Override
		protected ColumnConfig.Sorter createSorter() {
			// Reverse natural order puts, for example, "b.example" above "a.example".
			return new ColumnConfig.Sorter(createPropertyComparator(Collections.reverseOrder()), null);
		}
	}

	// -----------------------------------------------------------------------
	public void setTreeLabelProviderCache( Map<?,?> cache )
	{
		_tree_label_cache = cache;
		// The cast relies on _viewer having been produced by constructViewer above.
		if ( _viewer != null )
		{
			((UrlGroupTree)_viewer).setTreeLabelProviderCache( cache );
		}
	}

    // -----------------------------------------------------------------------
    public void setGroupingParameters( UrlGroupingParameters params )
    {
    	_grouping_parameters = params;
    	// A null value is remembered, so later viewers use the defaults, but it is not pushed into
    	// the current viewer, which keeps its present parameters.
    	if ( (_viewer != null) && (params != null) )
    	{
            ((UrlGroupTree)_viewer).setGroupingParameters( params );
    	}
    }

	// -----------------------------------------------------------------------
	public void addListener( UrlGroupListener listener )
	{
		// A null listener is rejected before it can be stored, so it never reaches any viewer.
		if ( listener == null )
		{
			throw new NullPointerException( "listener" );
		}
		_listeners = ArrayUtils.addTo( _listeners, listener );
		if ( _viewer != null )
		{
			((UrlGroupTree)_viewer).addListener( listener );
		}
	}

    // -----------------------------------------------------------------------
	public void removeListener( UrlGroupListener listener )
	{
		_listeners = ArrayUtils.removeFrom( _listeners, listener );
		if ( _viewer != null )
		{
		    ((UrlGroupTree)_viewer).removeListener( listener );
		}
	}

	// -----------------------------------------------------------------------
	//	Instance variables
	// -----------------------------------------------------------------------
	private UrlGroupingParameters _grouping_parameters = null;
	private UrlGroupListener[] _listeners = new UrlGroupListener[0];
    private Map<?,?> _tree_label_cache;

	// -----------------------------------------------------------------------
	public static final String DEFAULT_IMAGE_NAME = "folder_open.gif";
	/**
	 * This value is used both as the viewer identifier and as the TextFactory key for the viewer's
	 * title.
	 */
	public static final String DEFAULT_VIEWER_ID = "Explore";
}
