/*
 * Supplies the text and icon for each data source shown in a tree viewer. updateLabel sets the
 * icon through getImage, then prefers the name that the parent LabeledDataSource gives this child
 * and falls back to the element's toString. getImage shows a folder icon for a compound source
 * that has references and an html icon for any other data source, both from the shared
 * WPImageCache. Anything else gets the default image.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import org.eclipse.jface.viewers.ITreePathLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.graphics.Image;

class DataSourceLabelProvider extends LabelProvider implements ITreePathLabelProvider {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreePathLabelProvider#updateLabel(org.eclipse.jface.viewers.ViewerLabel, org.eclipse.jface.viewers.TreePath)
	 */
	@Override
	public void updateLabel(ViewerLabel label, TreePath elementPath) {
		Object obj = elementPath.getLastSegment();

		label.setImage(getImage(obj));

		int pathlength = elementPath.getSegmentCount();
		String textlabel = null;

		// A parent exists only when the path has at least two segments. For example, the path
		// [root, child] has length 2, so the parent is the segment at index 0.
		if (pathlength >= 2 && obj instanceof DataSource) {
			Object parent = elementPath.getSegment(pathlength - 2);
			if (parent instanceof LabeledDataSource) {
				textlabel = ((LabeledDataSource)parent).getLabelForChild((DataSource<?>)obj);
			}
		}

		// Used when there is no labeled parent, or when that parent returned null for this child.
		if (textlabel == null) {
			textlabel = obj.toString();
		}

		label.setText(textlabel);
	}

	/**
	 * Overridden to provide graphics for each datasource type.
	 */
	@Override
	public Image getImage(Object element) {
		final String image;

		// A compound source with no references gets the same html icon as a leaf, which matches a
		// tree node that has no children.
		if (element instanceof CompoundDataSource && !((CompoundDataSource)element).getReferences().isEmpty()) {
			image = "folder_open.gif";
		} else if (element instanceof DataSource) {
			image = "html.gif";
		} else {
			return super.getImage(element);
		}
		return WPImageCache.getInstance().getImage(image);
	}
}
