/*
 * Wires drag and drop into the testcase editor's URL tree viewer. The drag side publishes the
 * current selection through a TestcaseElementCopyManager; when the repository is writable and the
 * testcase is not read-only, it also arms a move by putting the selection on the shared
 * LocalSelectionTransfer. The drop side accepts every CopySourceFactory transfer plus that local
 * transfer. Each drop is validated and then performed through an IncomingDropContext (copy, move
 * or NoDropContext), chosen from the operation and the offered data types and cached between
 * events. _active_drag_state links the two sides from dragStart until dragFinished.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.jface.viewers.ViewerDropAdapterWithPath;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementSelectionAdapter;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Container for all drag-and-drop functionality for populating a 
 * testcase from the navigator, and
 * for moving elements around within a testcase. 
 *
 */
public class DragAndDropManager
{
	
	public DragAndDropManager(TestcaseEditorPane editor)
	{
		super();
		_editor = editor;
		
		_selection_adapter = new TestcaseElementSelectionAdapter(
				editor.getTestcaseSelection(), false, false);
	}

	/**
	 * Drag support is always installed. Drop support depends on repository write access, and that
	 * is checked only once here.
	 */
	public void activate(OrderedUrlTree orderedviewer)
	{
		enableDragSupport(orderedviewer);
		if (canEverDrop())
		{
			enableDropSupport(orderedviewer);
		}
	}
	
	private boolean canEverDrop()
	{
		return _editor.getCoreData().repository.isWriteEnabled();
	}
	
	/**
	 * Checked on each drag and drop event, unlike canEverDrop, so a read-only testcase refuses
	 * drops while the viewer keeps its drop support.
	 */
	boolean canDropIntoCurrentTestcase()
	{
		return ! _editor.getTestcaseSelection().isReadOnly();
	}
	
	/**
	 * One slot per CopySourceFactory in declaration order, then the local transfer last: with the
	 * two factories this gives [web page, transaction, local].
	 */
	private static Transfer[] getSupportedDropTypes()
	{
		final CopySourceFactory[] copy_types = CopySourceFactory.values();
		Transfer[] droptypes = new Transfer[copy_types.length + 1];
		for (int i = 0; i < copy_types.length; ++i)
			droptypes[i] = copy_types[i].getTransfer();
		droptypes[copy_types.length] = LOCAL_EDITOR_TRANSFER;
		return droptypes;
	}

	private void enableDropSupport(final OrderedUrlTree urlviewer)
	{
		TreeViewer viewer = urlviewer.getViewer();
		// DROP_DEFAULT is accepted so that validateDrop can resolve it into a move or a copy
		// itself.
		viewer.addDropSupport(DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY, getSupportedDropTypes(), 
				new ViewerDropAdapterWithPath(viewer)
		{

			@Override
			public void dragEnter(DropTargetEvent event)
			{
				if (DEBUG_EVENTS)
					Debug.log.out("DragAndDropManager.dragEnter [START]: ops=" +
							labelDropOp(event.operations) + ", detail=" +
							labelDropOp(event.detail));
				super.dragEnter(event);
				if (DEBUG_EVENTS)
					Debug.log.out("DragAndDropManager.dragEnter [END]: ops=" +
							labelDropOp(event.operations) + ", detail=" +
							labelDropOp(event.detail));
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event)
			{
				if (DEBUG_EVENTS)
					Debug.log.out("DragAndDropManager.dragOperationChanged [START]: ops=" +
							labelDropOp(event.operations) + ", detail=" + 
							labelDropOp(event.detail));
				// Clears any operation pinned by validateDrop, so the base adapter works from the
				// operation the user now chose.
				overrideOperation(-1);
				super.dragOperationChanged(event);
				if (DEBUG_EVENTS)
					Debug.log.out("DragAndDropManager.dragOperationChanged [END]: ops=" +
							labelDropOp(event.operations) + ", detail=" + 
							labelDropOp(event.detail));
			}

			@Override
			public void dragOver(DropTargetEvent event)
			{
				super.dragOver(event);
			}

			/**
			 * Readable label of a DND operation bit set, for debug output
			 */
            private String labelDropOp(int value)
            {
            	// Example: DROP_DEFAULT | DROP_COPY yields "DROP_DEFAULT | DROP_COPY". Leftover
            	// unknown bits are appended as a number after the last separator; with no
            	// leftovers, the trailing " | " (3 characters) is cut.
            	if (value == DND.DROP_NONE)
            		return "DROP_NONE";
            	StringBuilder buf = new StringBuilder();
            	if ((value & DND.DROP_DEFAULT) == DND.DROP_DEFAULT)
            	{
            		buf.append("DROP_DEFAULT | ");
            		value &= ~DND.DROP_DEFAULT;
            	}
            	if ((value & DND.DROP_TARGET_MOVE) == DND.DROP_TARGET_MOVE)
            	{
            		buf.append("DROP_TARGET_MOVE | ");
            		value &= ~DND.DROP_TARGET_MOVE;
            	}
            	if ((value & DND.DROP_LINK) == DND.DROP_LINK)
            	{
            		buf.append("DROP_LINK | ");
            		value &= ~DND.DROP_LINK;
            	}
            	if ((value & DND.DROP_MOVE) == DND.DROP_MOVE)
            	{
            		buf.append("DROP_MOVE | ");
            		value &= ~DND.DROP_MOVE;
            	}
            	if ((value & DND.DROP_COPY) == DND.DROP_COPY)
            	{
            		buf.append("DROP_COPY | ");
            		value &= ~DND.DROP_COPY;
            	}
            	if (value != 0)
            	{
            		buf.append(value);
            	}
            	else
            	{
            		int len = buf.length();
            		buf.delete(len-3, len);
            	}
            	return buf.toString();
            }

			/*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object,
             *      int, org.eclipse.swt.dnd.TransferData)
             */
            public boolean validateDrop(Object target, int operation, TransferData transferType)
            {
            	if (DEBUG_EVENTS)
            		Debug.log.out("DragAndDropManager.validateDrop: target=" + target +
            			", operation=" + labelDropOp(operation));
            	/*
            	 * Short circuit the complexity of the logic when we know it is invalid
            	 */
            	if (! canDropIntoCurrentTestcase())
            		return false;

            	/*
            	 * Specific operation decided by full drop context
            	 */
            	boolean changeop = false;
            	// A default operation becomes a move while a drag from this viewer is active, and
            	// a copy otherwise, as when dragging in from the navigator.
            	if (operation == DND.DROP_DEFAULT)
            	{
            		operation = (_active_drag_state != null) ?
            				DND.DROP_MOVE : DND.DROP_COPY;
            		changeop = true;
            	}
            	
            	ISingleTestcaseElementSelection target_selection;
            	int location;
               	// A null target is a drop on empty space, which targets the whole current testcase
               	// with no relative location.
               	if (target == null)
            	{
                	target_selection = _selection_adapter.createCurrentTestcaseSelection();
               		location = ViewerDropAdapter.LOCATION_NONE;
               	}
               	else
               	{
               		target_selection = getTargetSelection();
               		location = getCurrentLocation();
               	}
               	// During validation the dragged data is not yet available, so the context is built
               	// or reused with a null value.
               	boolean result = 
               			getDropContext(null, operation).isValidTarget(target_selection, location);
               	// Only a valid drop pins the resolved operation; an invalid one leaves the
               	// adapter's operation as it was.
               	if (result & changeop)
               	{
               		overrideOperation(operation);
               	}
               	return result;
            }
			
			/*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
             */
            public boolean performDrop(Object data)
            {
            	try
            	{
            		ISingleTestcaseElementSelection target = getTargetSelection();
            		// A target path that does not resolve to a single-testcase selection refuses
            		// the drop.
            		if (target == null)
            			return false;
            	
            		// The cache check ignores the value, so the context built during validation is
            		// reused here when the data type and operation still match.
            		IUndoableOperation op = getDropContext(data, getCurrentOperation())
            					.createOperation(data, target, getCurrentLocation());
            		if (op == null)
            			return false;
            		else
            			return _editor.getOperationHelper().runOperation(op).isOK();
            	}
            	finally
            	{
            		// The cache is cleared whatever the outcome, so the next drag builds a fresh
            		// context.
            		clearCachedContext();
            	}
            }
            
            @Override
            protected void clearState()
            {
            	super.clearState();
            	clearCachedContext();
            }
            
            private void clearCachedContext()
            {
            	_last_drop_context = null;
            }

			/**
			 * The ISingleTestcaseElementSelection for the currently targeted element
			 */
			private ISingleTestcaseElementSelection getTargetSelection()
			{
				TreePath path = getCurrentTargetPath();
				// No path means the pointer is not over a tree item, so the whole current testcase
				// is the target.
				if (path == null)
					return _selection_adapter.createCurrentTestcaseSelection();
				
				IMultipleTestcasesMultipleElementsSelection elements =
						_selection_adapter.createTestcaseElementSelection(path);
				if (elements instanceof ISingleTestcaseElementSelection)
					return (ISingleTestcaseElementSelection) elements;
				else
					return null;
			}

            private IncomingDropContext getDropContext(Object value, int dndop)
            {
            	if (DEBUG_EVENTS)
            		Debug.log.out("DragAndDropManager.getDropContext: operation=" +
            			labelDropOp(dndop));
            	final DropTargetEvent event = getCurrentEvent();
            	// The context is rebuilt when there is none, when it rejects the current data
            	// type, or when the operation changed; for example, toggling from move to copy
            	// mid-drag forces a rebuild.
            	if (_last_drop_context == null || 
            			! _last_drop_context.validateWithType(event.currentDataType) ||
            			_last_drop_operation != dndop)
            	{
            		_last_drop_context = createDropContext(event, value, dndop);
            		_last_drop_operation = dndop;
            	}
           		return _last_drop_context;
            }
            
			/**
			 * Uses multiple sources in order to create the best suited context
			 * based on overall status (i.e. if we're moving, either because of
			 * the DnD or because it was set in dragStart(...).
			 * 
			 * 
			 */
            private IncomingDropContext createDropContext(DropTargetEvent event, 
            		Object value, int dndop)
            {
            	if (DEBUG_EVENTS)
            		Debug.log.out("DragAndDropManager.createDropContext: operation=" +
            			labelDropOp(dndop));
            	// A copy looks for a CopySourceFactory, a move defers to the active drag state,
            	// and any other operation falls through to NoDropContext.
            	switch (dndop)
            	{
            	case DND.DROP_COPY:
            		CopySourceFactory factory = null;
            		if (value != null)
            		{
            			// With data in hand, the factory must support the current data type and
            			// accept the array's component type.
            			factory = CopySourceFactory.getBestFactory(
            					event.currentDataType, value);
            		}
            		else
            		{
            			for (CopySourceFactory copyfactory : CopySourceFactory.values())
            			{
            				for (TransferData td : event.dataTypes)
            				{
            					if (copyfactory.isValidFor(td))
            					{
            						// Without data, the matching type is written back to the event
            						// so that the drop later delivers data of that type.
            						event.currentDataType = td;
            						factory = copyfactory;
            						break;
            					}
            				}
            			}
            		}
            		if (factory != null)
            		{
    					return new CopyDropContext(_editor, factory);
            		}
            		break;
            	case DND.DROP_MOVE:
            		if (_active_drag_state != null)
            			return _active_drag_state.createDropContext(event, value);
            		break;
            	default:
            		break;
            	}
            	// Reached when no factory matched, no drag from this viewer is active, or the
            	// operation is neither copy nor move.
            	return new NoDropContext(_editor, event.currentDataType);
            }

			@Override
			public void dragLeave(DropTargetEvent event)
			{
				super.dragLeave(event);
				// Leaving the viewer drops the cached context, so re-entering builds a new one.
				clearCachedContext();
			}

            // Cached context and the operation it was built for; DROP_NONE never equals a real
            // operation, so the first event always builds.
            private IncomingDropContext _last_drop_context = null;
            private int _last_drop_operation = DND.DROP_NONE;
		});

	}

	private void enableDragSupport(final OrderedUrlTree urlviewer)
	{
		// Copy is always offered; move and the local marker transfer are added only for writable
		// repositories.
		int style = DND.DROP_COPY;
		Transfer[] transfertypes = TestcaseElementCopyManager.getSupportedCopyTypes();
		if (canEverDrop())
		{
			style |= DND.DROP_MOVE;
			transfertypes =
				ArrayUtils.addTo(transfertypes, LOCAL_EDITOR_TRANSFER);
		}
		urlviewer.getViewer().addDragSupport(style, 
				transfertypes, 
				new DragSourceListener()
		{

			public void dragStart(DragSourceEvent event)
			{
				ISelection active_selection = urlviewer.getSelection();
				// The copy manager is loaded with the current selection before asking which
				// transfers it can serve.
				_copy_manager.refresh(active_selection);
				IMultipleTestcasesMultipleElementsSelection tomove = null;
				if (canDropIntoCurrentTestcase())
				{
					tomove = _selection_adapter.convertToElementsSelection(
						active_selection);
				}
				// Set on every drag start, even when nothing can move, so DROP_DEFAULT over this
				// viewer always resolves to a move, which then falls back to NoDropContext if the
				// selection is not movable.
				_active_drag_state = new ActiveDragState(tomove);
				if (_active_drag_state.canMove())
				{
					//if moving, will place marker
					_copy_manager.storeResult(LOCAL_EDITOR_TRANSFER,
							Boolean.TRUE);
				}
				Transfer[] transfers = _copy_manager.getAvailableTransfers();
				// Without any available transfer there is no way
				// to advertise as a drag source.
				if (transfers.length == 0)
				{
					// With no transfer to offer, the drag is cancelled.
					event.doit = false;
				}
				else
				{
					DragSource source = (DragSource) event.widget;
					// Narrows the drag source to the transfers the copy manager reported for this
					// selection.
					source.setTransfer(transfers);
				}
			}

			public void dragSetData(DragSourceEvent event)
			{
				// A type with no value cancels the data request.
				final Object value = _copy_manager.getValue(event.dataType);
				if (value != null)
					event.data = value;
				else
					event.doit = false;
			}

			public void dragFinished(DragSourceEvent event)
			{
				// Resets the copy manager, clears the shared local selection only if this drag
				// armed it, and drops the active state so later defaults resolve to copy.
				_copy_manager.refresh(StructuredSelection.EMPTY);
				if (_active_drag_state != null)
				{
					if (_active_drag_state.canMove())
					{
						LOCAL_EDITOR_TRANSFER.setSelection(StructuredSelection.EMPTY);
					}
					_active_drag_state = null;
				}
			}

			private TestcaseElementCopyManager _copy_manager =
				new TestcaseElementCopyManager();
		});

	}

	/**
	 * State of one drag started in this viewer; it holds the move source, or null when only
	 * copying is possible.
	 */
	class ActiveDragState
	{
		private final ElementMoveSource _move_source;
		
		public ActiveDragState(IMultipleTestcasesMultipleElementsSelection selection)
		{
			// Convert the selection to a single chunk that can be moved
			
			// Also, set the selection on the transfer; this allows using the transfer
			// as a marker for detecting whether a move is occurring as a result
			// of the dragged items in this session.
			ElementMoveSource move = null;
			// A null selection, which dragStart passes for read-only testcases, or an empty one,
			// leaves the drag copy-only.
			if (selection != null && ! selection.isEmpty())
			{
				try
				{
					// The constructor runs before setSelection, so if ElementMoveSource throws
					// IllegalArgumentException, the shared transfer is left untouched and the drag
					// stays copy-only.
					move = new ElementMoveSource(selection);
					LOCAL_EDITOR_TRANSFER.setSelection(selection);
	                LOCAL_EDITOR_TRANSFER.setSelectionSetTime(System.currentTimeMillis());
				}
				catch (IllegalArgumentException iae)
				{
					move = null;
				}
			}
			_move_source = move;
		}
	
		public boolean canMove()
		{
			return _move_source != null;
		}
		
		private MoveDropContext createMoveContext()
		{
			return new MoveDropContext(_editor, _move_source);
		}
		
		public IncomingDropContext createDropContext(DropTargetEvent event, Object value)
		{
			// A move context is returned only if the local transfer is the current type (when data
			// is present) or among the offered types (when not), in which case that type becomes
			// the current one.
			if (_move_source != null)
			{
				//Detect what type of data has been placed in the clipboard, if none,
				//fall back to no-op status, even though we may otherwise be able to
				//drop
	        	if (value != null)
	        	{
	        		if (LOCAL_EDITOR_TRANSFER.isSupportedType(event.currentDataType))
	        			return createMoveContext();
	        	}
	        	else
	        	{
	        		for (TransferData td : event.dataTypes)
	        		{
	        			if (LOCAL_EDITOR_TRANSFER.isSupportedType(td))
	        			{
	        				event.currentDataType = td;
	        				return createMoveContext();
	        			}
	        		}
	        	}
			}
			// Either the transfer data type does not match, or the move operation
			//is not possible to perform
			return new NoDropContext(_editor, event.currentDataType);
		}
		
	}
	
	final TestcaseEditorPane _editor;
	/**
	 * Written by the drag listener and read by the drop adapter; it is non-null only between
	 * dragStart and dragFinished of a drag from this viewer.
	 */
	ActiveDragState _active_drag_state = null;
	
	final TestcaseElementSelectionAdapter _selection_adapter;
	
	/**
	 * LocalSelectionTransfer.getTransfer() returns a single shared instance, so the selection set
	 * here is visible to every user of that transfer.
	 */
	final static LocalSelectionTransfer LOCAL_EDITOR_TRANSFER = LocalSelectionTransfer.getTransfer();
	
	/**
	 * Mutable global switch that turns on the event tracing in the drop adapter.
	 */
	public static boolean DEBUG_EVENTS = false;

}
