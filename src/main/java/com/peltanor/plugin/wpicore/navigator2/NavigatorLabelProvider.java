/*
 * Draws navigator tree cells: the resource name is parsed into a base name, tags in qualifier
 * style and either a creation date or a bracketed index in counter style, and an icon is chosen by
 * resource type. Expand and collapse events add or remove the element in a set of expanded
 * elements, which switches folder icons between open and closed. Each of these events queues a
 * refresh of just that element so update() redraws it. Tooltips use the resource's text after
 * wrapping and escaping, with the icon shown only when there is text.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class NavigatorLabelProvider extends StyledCellLabelProvider implements ITreeViewerListener {

	public NavigatorLabelProvider() {
	}

	/** Returns the tooltip text for the object, or null if it has none. */
	public String getToolTipText(Object element) {
		if (element instanceof NavigatorResource) {
			NavigatorResource<?> resource = (NavigatorResource<?>) element;
			String tooltip_text = resource.getToolTipText();
			if (tooltip_text == null) {
				return null;
			}
			
			// We perform "poor man's word wrap" and some escaping.
			return StringUtils.escapeStringForSwtTooltip(StringUtils.poorMansWordWrap(tooltip_text));
		} else {
			return null;
		}
	}

	public Image getToolTipImage(Object object) {
		// The image appears only alongside text, so an element with no tooltip text gets neither.
		return (getToolTipText(object) == null) ? null : getImage(object);
	}

	private Image getImage(Object element) {
		Image image = null;
		if (element instanceof NavigatorResource) {
			NavigatorResource<?> resource = (NavigatorResource<?>) element;
			boolean is_write_enabled = resource.getRepository().isWriteEnabled();
			
			// Types below that don't change the key keep this folder icon, open only while
			// treeExpanded has recorded the element.
			String image_key = (_expanded_elements.contains(element) ? "folder_open.gif" : "folder_closed.gif");
			switch (resource.getType()) {
				case REPOSITORY:
					return is_write_enabled ? WPImageCache.getInstance().getImage("repository.gif") : WPImageCache.getInstance().getImage("repository-readonly.gif"); 
				case TESTCASE:
					HTTPTestCaseReplay replay = null;
					List<HTTPTestCaseReplay> replays = resource.getTestcase().getReplays();
					if (replays.size() > 0) {
						// Only the most recent replay counts; with three replays, index 2 is
						// checked.
						replay = replays.get(replays.size() - 1);
					}
					// A serious error in the last replay gives the testcase icon with an error
					// overlay; otherwise the plain testcase icon is used.
					if (replay != null && replay.getResult().hasSeriousError()) {
						image = WPImageCache.getInstance().getImageWithOverlay("testcase.gif", "error-icon-overlay.png");
					} else {
						image_key = "testcase.gif";
					}
					break;
				case BROWSER_TESTCASE:
					BrowserTestcaseReplay rb_replay = resource.getBrowserTestcase().getLastReplay();
					// Any error at all in the last browser replay triggers the overlay.
					if (rb_replay != null && rb_replay.getErrors().size() > 0) {
						image = WPImageCache.getInstance().getImageWithOverlay("testcase.gif", "error-icon-overlay.png");
					} else {
						image_key = "testcase.gif";
					}
					break;
				case DATASET:
					image_key = "dataset.gif";
					break;
				case LOAD_PROFILE:
					image_key = "loadtest-config-wide.gif";
					break;
				case LOAD_TEST_RESULT:
					image_key = "loadtest-wide.gif";
					break;
				case TESTCASE_REPORTS:
				case BASELINE_REPORTS:
				case LOAD_TEST_REPORTS:
					image_key = "report-wide.gif";
					break;
				case TRASH:
					image_key = "garbage_collect.png";
					break;
				default:
					break;
			}
			
			// An overlay image built above takes precedence over the image key.
			if(image != null) {
				return image;
			} else {
				return WPImageCache.getInstance().getImage(image_key);
			}
		} else {
			return null;
		}
	}

	private static Color getBackground(Object element) {
		return null;
	}

	private static Color getForeground(Object element) {
		return null;
	}

	private static NameManager.ParsedName getParsedName(Object element) {
		if (element instanceof NavigatorResource) {
			NavigatorResource<?> resource = (NavigatorResource<?>) element;
			String name = resource.getName();
			return NameManager.parseName(name);
		}
		return null;
	}

	/** Returns null when no date should be shown. */
	private static String getDateText(Object element) {
		if(element instanceof NavigatorResource) {
			NavigatorResource<?> resource = (NavigatorResource<?>)element;
			// A date appears only when the resource has metadata and sorts by timestamp.
			if(resource.getMetadata() != null && resource.getSortOrder() == NavigatorResource.SortOrder.WITH_TIMESTAMP) {
				// The Date constructor reads the creation timestamp as milliseconds since the
				// epoch.
				return getNavigatorDateFormat().format(new Date(resource.getMetadata().getCreationTimestamp()));
			}
		}
		return null;
	}

	public static DateFormat getNavigatorDateFormat() {
		// Returns a new formatter on each call, with short date and time styles in the default
		// locale.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	public void update(ViewerCell cell) {
		NameManager.ParsedName parsed_name = getParsedName(cell.getElement());
		String date_string = getDateText(cell.getElement());
		StyledString string = new StyledString();
		string.append(parsed_name.getBaseName());
		string.append(parsed_name.getTags(), StyledString.QUALIFIER_STYLER);
		// A date takes precedence over the index, and an index of 0 shows no suffix; for example,
		// index 2 and no date gives "base [2]".
		if(date_string != null) {
			string.append(" ");
			string.append(date_string, StyledString.COUNTER_STYLER);
		} else if (parsed_name.getIndex() != 0) {
			string.append(" ");
			string.append("[" + parsed_name.getIndex() + "]", StyledString.COUNTER_STYLER);
		}
		cell.setImage(getImage(cell.getElement()));
		cell.setText(string.getString());
		// The style ranges line up with the text because both come from the same StyledString.
		cell.setStyleRanges(string.getStyleRanges());
		cell.setBackground(getBackground(cell.getElement()));
		cell.setForeground(getForeground(cell.getElement()));
	}
	
	/**
	 * Elements currently expanded in the tree; treeExpanded adds them, treeCollapsed removes them,
	 * and getImage reads them to pick the folder icon.
	 */
	private HashSet<Object> _expanded_elements = new HashSet<Object>();
	
	/*
	 * For the nodes that have expandable children I want to update the folder images so that when
	 * the node is collapsed the icon is a closed folder and when the node is expanded the icon is
	 * an open folder.
	 */

	public void treeCollapsed(TreeExpansionEvent event) {
		// The set changes before the refresh is queued, so the redraw sees the collapsed state.
		_expanded_elements.remove(event.getElement());
		updateImage(event);
	}


	public void treeExpanded(TreeExpansionEvent event) {
		_expanded_elements.add(event.getElement());
		updateImage(event);
	}

	private static void updateImage(final TreeExpansionEvent event) {
		// asyncExec runs the refresh later on the display thread, and update with null properties
		// relabels only that element.
		event.getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				event.getTreeViewer().update(event.getElement(), null);
			}
		});
	}
}
