/*
 * Drops down a single-selection check-box tree and closes it when the user commits with a click or
 * Return, or cancels with Escape. Expand, collapse and check-box events record their time in
 * _last_tree_event. A selection or mouse-up less than 100 ms after that is treated as part of the
 * same action, not as a choice. On commit, recordSelections stores the first selected item's data
 * and the data of each checked item. Hiding the shell ends the event loop in PopupShell.open, and
 * the getters then return the result.
 */
package com.dalvinia.swt;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Popup tree selector dialog.
 */
public class PopupTreeSelector extends PopupShell {
	/**
	 * Window in event-time milliseconds within which two events count as one user action.
	 */
	private static final int EVENT_SEPERATION_TIME_MS = 100;
	
	/**
	 * Control the popup belongs to; getChildSize takes the popup width from it.
	 */
	private final Control _parent;
	private  Tree _tree;

	public PopupTreeSelector(Control parent) {
		super(parent.getShell());

		_parent = parent;
	}

	/**
	 * Create tree control for this popup.
	 * 
	 * @see com.dalvinia.swt.PopupShell#createContents(org.eclipse.swt.widgets.Shell)
	 */
	@SuppressWarnings("synthetic-access")
	protected Control createContents(final Shell shell) {

		_tree = new Tree(shell, SWT.SINGLE | SWT.CHECK);

		shell.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			// Keeps the tree filling the shell's client area whenever the shell is resized.
			public void controlResized(ControlEvent e) {
				Rectangle shellSize = shell.getClientArea();
				_tree.setSize(shellSize.width, shellSize.height);
			}
		});

		_tree.addTreeListener(new TreeListener() {	       
			public void treeCollapsed(TreeEvent e) {             
				// Recorded so that the selection and mouse-up from the same click are not read as
				// a choice.
				_last_tree_event = e.time;
			}
			public void treeExpanded(TreeEvent e) {				
				_last_tree_event = e.time;
			}
		});
		_tree.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nop
			}

			public void widgetSelected(SelectionEvent e) {
				// can happen as a result of either expand/collaspe or pressing return
				// an expand/collapse is not meant to cause the selector to close.
				if (isInTreeEvent(e))
					return;

				// selection came from the keyboard and is handled by the key listener
				if (_key_selection) {
					// Clearing the flag lets the next mouse-driven selection be handled again.
					_key_selection = false;
					return;
				}

					// A detail of zero is a plain row selection, which commits and closes the
					// popup. A nonzero detail, such as SWT.CHECK from toggling a check box, only
					// records the time, so the mouse-up that follows does not close the popup.
					if (e.detail == 0) {
						recordSelections();
						shell.setVisible(false);
					}			
						
				else {  
					// record the time of this event so we can recognize that the 
					// mouse up event was not destined for the dialog
					_last_tree_event = e.time;
				}
			}
		});

		_tree.addMouseListener(new MouseListener() { 
			public void mouseDoubleClick(MouseEvent e) {
				//nop			
			}

			public void mouseDown(MouseEvent e) {
				_down_time = e.time;
			}

			public void mouseUp(MouseEvent e) { 
				int last_down = _down_time;
				// Resetting to 0 makes a mouse-up with no matching mouse-down fail coalesceEvent.
				_down_time = 0;	
				// Closes only on a quick click: the mouse-up must come less than 100 ms after the
				// mouse-down and not within 100 ms of a tree event. For example, with a mouse-down
				// at 5000, a mouse-up at 5060 commits and one at 5200 does not.
				if (!isInTreeEvent(e) && coalesceEvent(last_down, e)) {					
					recordSelections();         
					shell.setVisible(false);
        }  
				
			}
			private int _down_time = 0;
		});

		
		_tree.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				// nop
			}

			public void keyPressed(KeyEvent e) {
				// Any key press marks the next selection event as keyboard-driven, so moving with
				// the arrow keys changes the selection without closing the popup.
				_key_selection = true;			
				if (e.character == SWT.CR) {
					recordSelections();         
					shell.setVisible(false);
				}  
				else if (e.character == 0x1B) { //ESC
					// Escape cancels: the selected data becomes null and the checked list stays as
					// it was.
					_selected_data = null ;
					
					shell.setVisible(false);
				}					
			}
		});

		return _tree;
	}


	/**
	 * calculate display location.
	 * 
	 * @see com.dalvinia.swt.PopupShell#calculatePosition(org.eclipse.swt.graphics.Rectangle)
	 */
	protected void calculateAndSetPosition(Rectangle bounds) {

		// Prefers the monitor that holds both corners of the anchor bounds; otherwise the whole
		// display is used.
		Display display = getDisplay();
		Rectangle screenSize = display.getBounds();

		for (Monitor monitor : display.getMonitors()) {
			Rectangle monitorbounds = monitor.getBounds();
			if (monitorbounds.contains(bounds.x, bounds.y)
					&& monitorbounds.contains(bounds.x + bounds.width,
							bounds.y + bounds.height)) {
				screenSize = monitorbounds;
				break;
			}
		}
		
		Point child_size = getChildSize(bounds);

		// Both spaces keep a 30-pixel margin from the screen edge. For example, a screen at y 0
		// with height 1000 and an anchor at y 900 with height 20 give 50 below and 870 above. A
		// 200-pixel tree then does not fit below, so it opens above at y 698 with height 202.
		final int spaceBelow = (screenSize.y + screenSize.height)
				- (bounds.y + bounds.height) - 30;
		final int spaceAbove = bounds.y - screenSize.y - 30;

		int y;
		if ((spaceAbove > spaceBelow) && (child_size.y > spaceBelow)) {
			if (child_size.y > spaceAbove) // no space on either side, go for max
				child_size.y = spaceAbove;
			else
				child_size.y += 2; // Fits perfect above
													// control
			y = bounds.y - child_size.y;
		} else {
			if (child_size.y > spaceBelow) // no space on either side, go for max
				child_size.y = spaceBelow;
			else
				child_size.y += 2; // Fits perfect below
													// control
			y = bounds.y + bounds.height;
		}

		if (child_size.x < getMinWidth()) // minimum width
			child_size.x = getMinWidth();

		// Only the height is adjusted to the chosen side; x is taken as is from the anchor.
		int x = bounds.x;

		setBounds(x, y, child_size.x, child_size.y);
	}

	/**
	 * returns true if the specified event is potentially a result of the 
	 * popup mouse/key event.
	 * 
	 * @param evt
	 * @return 
	 */
	boolean isInTreeEvent(TypedEvent evt) {

		return coalesceEvent(_last_tree_event, evt);
	}
	
	static boolean coalesceEvent(int last_event_time, TypedEvent event) {
		// True only when an earlier time was recorded and this event came less than 100 ms after
		// it. For example, with a last time of 1000, an event at 1099 gives true and one at 1100
		// gives false.
		return last_event_time != 0 && event.time - last_event_time < EVENT_SEPERATION_TIME_MS;
	}

	private void recordSelections() {
		
		// Only the first item counts, since the tree is SWT.SINGLE.
		TreeItem[] selections = _tree.getSelection();
		if (selections != null && selections.length != 0)				
			_selected_data = selections[0].getData();
		else 
			_selected_data = null;
									
		// A new list is built on each commit, so a list returned earlier by getCheckedItemData is
		// not changed later.
		_checked_items = new ArrayList<>();
		recordCheckedItemData(_tree.getItems(), _checked_items);

	}

	
	private void recordCheckedItemData(TreeItem[] items, ArrayList<Object> checked_item_data) {
		
    if (items == null)
      return;

		for (TreeItem item : items) {		
			recordCheckedItemData(item, checked_item_data);
		}
	}
	
	/**
	 * Walks depth first and adds each checked item's data, including items under collapsed
	 * parents.
	 */
	private void recordCheckedItemData(TreeItem item, ArrayList<Object> checked_item_data) {
		
    if (item == null)
      return;
    
    if (item.getChecked())			
    	_checked_items.add(item.getData());					
		
		recordCheckedItemData(item.getItems(), checked_item_data);					
	}

	public Object getSelectedData() {   
		return _selected_data;
	}
	
	/**
	 * Returns null until a choice has been committed with a click or Return.
	 */
	public ArrayList<Object> getCheckedItemData() {
		return _checked_items;
	}


	/**
	 * set the initially expanded/selected path of the dialog.
	 * 
	 * @param root_item
	 */
	public void setRootItem(TreeItem root_item) {
		_tree.setTopItem(root_item);
	}

	/**
	 * programmatically set the selection of the popup.
	 * 
	 * @param item
	 */
	public void select(TreeItem item) {
		// Clears the old result so getSelectedData stays null until the user commits again.
		_selected_data = null;
		_tree.setSelection(new TreeItem[] {item});
	}

	/**
	 * get tree.
	 * 
	 * @return tree
	 */
	public Tree getTree() {
		return _tree;
	}

	/**
	 * @see com.dalvinia.swt.PopupShell#getChildSize(org.eclipse.swt.graphics.Rectangle)
	 */
	protected Point getChildSize(Rectangle rect) {
		int num_items = 0;
		int max_width = 0;
		for (TreeItem item : _tree.getItems()) {
			num_items++;
			num_items += getExpandedItemCount(item);

			int tree_width = getMaxItemWidth(item);
			if (tree_width > max_width)
				max_width = tree_width;
		}

		// Height is the first top-level item's row height times num_items plus 10, so the tree
		// needs at least one top-level item. Each top-level item is counted once here and once
		// more by getExpandedItemCount. For example, three top-level items, one of them expanded
		// with two leaf children, give 8 rows, which is 170 pixels at 20-pixel rows.
		return new Point(
				_parent.getSize().x,
				_tree.getItems()[0].getBounds().height * num_items + 10);
	}

	/**
	 * Counts the item itself plus, if it is expanded, its children counted the same way, so items
	 * under collapsed parents are skipped.
	 */
	private int getExpandedItemCount(TreeItem root_item) {
		int count = 0;

		if (root_item == null)
			return count;

		count++;

		if (root_item.getExpanded()) {
			for (TreeItem item : root_item.getItems()) {
				count += getExpandedItemCount(item);
			}
		}

		return count;
	}

	/**
	 * Returns the widest item bounds among the item and its expanded descendants.
	 */
	private int getMaxItemWidth(TreeItem root_item) {

		if (root_item == null)
			return 0;

		int width = root_item.getBounds().width;

		if (root_item.getExpanded()) {
			for (TreeItem item : root_item.getItems()) {
				int child_width = getMaxItemWidth(item);
				if (child_width > width)
					width = child_width;
			}
		}

		return width;
	}

	private Object _selected_data = null;		
	private boolean _key_selection = false;   
	/**
	 * Event time of the last expand, collapse or check-box toggle; 0 means none has happened yet.
	 */
	int _last_tree_event = 0;
	
	private ArrayList<Object> _checked_items;
	
	
}
