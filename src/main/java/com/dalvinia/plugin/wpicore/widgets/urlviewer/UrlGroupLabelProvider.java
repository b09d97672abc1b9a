/*
 * Supplies the name and icon for UrlGroup rows. A group's own image always wins. Otherwise, a
 * group with children gets an open or closed folder icon, but only through update(), which knows
 * whether the row is expanded. For tree viewers, initialize registers EXPANSION_PROPERTY_CHANGER
 * with TreeViewerExpansionUpdateHandler under the PROPERTY_URL_GROUP_NAME property, and dispose
 * unregisters it.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.graphics.Image;

// ---------------------------------------------------------------------------
/**
 * Label provider for {@link UrlGroup} instances.
 *
 */
public class UrlGroupLabelProvider
	extends CellLabelProvider
	implements ILabelProvider
{

	// -----------------------------------------------------------------------
	/**
	 * For a text cell, ensure that the text and image value always properly
	 * reflects changes to the element.
	 * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
	 */
	@Override
	public void update(
		ViewerCell cell )
	{
		final Object ele = cell.getElement();
		cell.setText( getText( ele ) );
		// The expansion state read from the cell picks between the open and closed folder icons.
		cell.setImage( getImage( ele, TreeViewerExpansionUpdateHandler.isRowExpanded( cell ) ) );
	}

	@Override
	public Image getImage(
		Object element )
	{
		// The plain ILabelProvider path has no expansion state, so it passes null. Folder icons
		// therefore never appear here; only the group's own image or null is returned.
		return getImage( element, null );
	}

	// -----------------------------------------------------------------------
	private Image getImage(
		Object element,
		Boolean expanded )
	{
		if ( !(element instanceof UrlGroup ) )
		{
			return null;
		}
		final UrlGroup group = (UrlGroup)element;
		Image image = group.getImage();
		// A leaf group without its own image gets no icon, whether or not its row is expanded.
		if ( ( image == null ) && group.hasChildren() && ( expanded != null ) )
		{
			final String imagename =
				(expanded.booleanValue()) ? "folder_open.gif" : "folder_closed.gif";
			image = WPImageCache.getInstance().getImage( imagename );
		}
		return image;
	}


	// -----------------------------------------------------------------------
	@Override
	public String getText(
		Object element )
	{
		if ( element instanceof UrlGroup )
		{
			return ((UrlGroup)element).getName();
		}
		// Non-group elements are shown by their string form, which is "null" for a null element.
		return String.valueOf( element );
	}

	@Override
	protected void initialize(
		ColumnViewer viewer,
		ViewerColumn column )
	{
		super.initialize( viewer, column );
		if( viewer instanceof AbstractTreeViewer )
		{
			TreeViewerExpansionUpdateHandler.registerExpansionProperty(
				(AbstractTreeViewer)viewer, EXPANSION_PROPERTY_CHANGER );
		}
	}


	@Override
	public void dispose(
		ColumnViewer viewer,
		ViewerColumn column )
	{
		if( viewer instanceof AbstractTreeViewer )
		{
	 		TreeViewerExpansionUpdateHandler.unregisterExpansionProperty(
	 			(AbstractTreeViewer)viewer, EXPANSION_PROPERTY_CHANGER );
		}
		super.dispose( viewer, column );
	}

    /** Property name indicating this provider has changed its value */
	@Override
	public boolean isLabelProperty(
		Object element,
		String property )
	{
		// Only this property name triggers a relabel, whatever the element.
		return PROPERTY_URL_GROUP_NAME.equals( property );
	}

	/** Property name posted for label provider changes */
	public static final String PROPERTY_URL_GROUP_NAME = "URL-Group";

	private static final TreeViewerExpansionUpdateHandler.PropertyChangeSupplier EXPANSION_PROPERTY_CHANGER =
	new TreeViewerExpansionUpdateHandler.PropertyChangeTester(
		new TreeViewerExpansionUpdateHandler.ElementExpansionListener()
		{
			@Override
			public boolean isPropertyChanged(
				Object element,
				boolean expanded )
			{
				if ( !(element instanceof UrlGroup ) )
				{
					return false;
				}
				final UrlGroup group = (UrlGroup) element;
				// Groups with their own image look the same expanded or collapsed, so only groups
				// without one report a change.
				return ( group.getImage() == null );
			}
		},
		PROPERTY_URL_GROUP_NAME
	);
}
