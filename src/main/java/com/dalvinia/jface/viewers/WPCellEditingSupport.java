package com.dalvinia.jface.viewers;

import com.webperfcenter.util.Debug;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * Editing support that ties each cell editor's lifetime to an owning widget and to an optional
 * command redirection handler.
 */
public abstract class WPCellEditingSupport extends EditingSupport
{
   /**
    * column may be null, and editors are then owned by the viewer's control. action_handler may be
    * null, in which case editors are never handed to a handler.
    */
   public WPCellEditingSupport(ColumnViewer viewer,
                               Item column,
                               ICellEditorCommandRedirectionHandler action_handler)
   {
      super(viewer);
      _column = column;
      _action_handler = action_handler;
   }


   protected void registerColumnEditor(CellEditor editor)
   {
      registerEditor(editor, getDefaultEditorOwner());
   }


   /**
    * Associates the editor with an owning object, which will dispose of the editor when the widget
    * gets disposed.
    */
   protected void registerEditor(CellEditor editor, Widget owner)
   {
      configureEditorLifecycle(editor, owner);
      configureActionHandlerLifecycle(editor, _action_handler);
   }


   protected Widget getDefaultEditorOwner()
   {
      if(_column != null)
         return _column;
      return getViewer().getControl();
   }


   @Override
   protected CellEditor getCellEditor(Object element)
   {
      // Every returned editor is registered on every call. Registration is idempotent for the same
      // owner and handler, so repeated calls add no further listeners.
      CellEditor editor = getCellEditor2(element);
      if(editor != null)
         registerColumnEditor(editor);
      return editor;
   }


   /**
    * This is what the <code>getCellEditor</code> method automatically invokes; a returned editor
    * is registered with the default owner.
    * 
    * @param element the element
    * @return the cell editor or null if no editing is allowed
    */
   protected abstract CellEditor getCellEditor2(Object element);

   

   /**
    * Disposes of the editor when the owner gets disposed.
    * 
    * @param editor
    * @param owner
    */
   private static void configureEditorLifecycle(final CellEditor editor, Widget owner)
   {
      Control editor_control = editor.getControl();
      // The owner is recorded on the editor's control so a second registration can be detected.
      // The first owner is kept, and a different later owner is only logged.
      Object obj = editor_control.getData(DATA_KEY_OWNER);
      if(obj != null)
      {
         // Pretty useless to support multiple owners, as only one will
         // get signaled on dispose (unless editor is explicitly created,
         // or if the first owner is disposed while the cell editor
         // is still in use).

         if(obj != owner)
            Debug.log.out("WPCellEditingSupport.registerEditor - unsupported attempt to "
                          + "register cell editor " + editor + " with multiple owners " + obj
                          + ", and " + owner);
         return;
      }
      editor_control.setData(DATA_KEY_OWNER, owner);
      owner.addDisposeListener(new DisposeListener()
      {
         public void widgetDisposed(DisposeEvent e)
         {
            editor.dispose();
         }
      });
   }


   private static void configureActionHandlerLifecycle(final CellEditor editor,
                                                       ICellEditorCommandRedirectionHandler handler)
   {
      if(handler == null)
         return;
      final Control editor_control = editor.getControl();
      Set<ICellEditorCommandRedirectionHandler> action_handlers =
         (Set<ICellEditorCommandRedirectionHandler>) editor_control
            .getData(DATA_KEY_ACTION_HANDLERS);
      // The handler set and its dispose listener are created once per editor control. When that
      // control is disposed, the editor is removed from every handler in the set.
      if(action_handlers == null)
      {
         final Set<ICellEditorCommandRedirectionHandler> created =
            new HashSet<ICellEditorCommandRedirectionHandler>();
         editor_control.setData(DATA_KEY_ACTION_HANDLERS, created);
         editor_control.addDisposeListener(new DisposeListener()
         {
            public void widgetDisposed(DisposeEvent e)
            {
               for(ICellEditorCommandRedirectionHandler actionhandler : created)
               {
                  actionhandler.removeEditor(editor);
               }
            }
         });
         action_handlers = created;
      }
      // add returns false for a handler already present, so addEditor runs at most once per
      // handler.
      if(action_handlers.add(handler))
         handler.addEditor(editor);
   }


   /**
    * Determines whether saveCellEditorValue() should invoke <code>setValue()</code>, even when the
    * editor value is the same as the original element's value. The default implementation always
    * returns false.
    */
   protected boolean shouldSaveUnchangedValue()
   {
      return false;
   }


   @Override
   protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell)
   {
      // Unchanged values are not written back unless a subclass asks for it.
      if(shouldSaveUnchangedValue() || cellEditor.isDirty())
         super.saveCellEditorValue(cellEditor, cell);
   }


   protected Composite getComposite()
   {
      // Requires the viewer's control to be a Composite; otherwise the cast throws
      // ClassCastException.
      return (Composite) getViewer().getControl();
   }

   private final ICellEditorCommandRedirectionHandler _action_handler;
   private final Item _column;

   private static final String DATA_KEY_OWNER = "WPCellEditingSupport.Owner";
   private static final String DATA_KEY_ACTION_HANDLERS =
      "WPCellEditingSupport.ActionHandlers";
}
