/*
 * Holds the package's small AsyncUpdateTarget classes, each capturing a widget, viewer or dialog
 * and the values to apply, then applying them when execute runs. Most extend WidgetUpdate, whose
 * execute calls apply only while the widget is non-null and not disposed, so apply can cast and
 * use it without checking again. Viewer-based updates pass the viewer's control, so they stop once
 * that control is disposed. Dialog, column, content and help updates implement AsyncUpdateTarget
 * directly and run with no disposal check. ControlUpdate and DialogMessageUpdate are mutable and
 * must be configured before execute runs.
 */
package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/*
 * The small updates AsyncUpdater builds for its one-line scheduling methods. Each does nothing
 * once its widget is disposed.
 */

/** Base of the updates below: skips execution when the widget is gone. */
abstract class WidgetUpdate implements AsyncUpdateTarget
{
    /**
     * widget may be null; execute then never calls apply.
     */
    WidgetUpdate(Widget widget)
    {
        _widget = widget;
    }

    public void execute()
    {
        if (_widget != null && !_widget.isDisposed())
            apply();
    }

    abstract void apply();

    public String toString()
    {
        return getClass().getSimpleName() + "[" + _widget + "]";
    }

    final Widget _widget;
}

class TooltipUpdate extends WidgetUpdate
{
    TooltipUpdate(Widget widget, String tooltip)
    {
        super(widget);
        _tooltip = tooltip;
    }

    void apply()
    {
        // Any widget that is not a Control is cast to ToolItem, so only Controls and ToolItems may
        // be passed in.
        if (_widget instanceof Control)
            ((Control) _widget).setToolTipText(_tooltip);
        else
            ((ToolItem) _widget).setToolTipText(_tooltip);
    }

    private final String _tooltip;
}

class LayoutUpdate extends WidgetUpdate
{
    LayoutUpdate(Composite c)
    {
        this(c, null);
    }

    LayoutUpdate(Composite c, Control changed)
    {
        super(c);
        _changed = changed;
    }

    void apply()
    {
        // Without a changed control the whole tree is laid out with cached sizes flushed; with
        // one, only that control's layout is redone, and nothing happens if it was disposed after
        // scheduling.
        if (_changed == null)
            ((Composite) _widget).layout(true, true);
        else if (!_changed.isDisposed())
            ((Composite) _widget).layout(new Control[] { _changed });
    }

    private final Control _changed;
}

class BackgroundColorUpdate extends WidgetUpdate
{
    BackgroundColorUpdate(Control c, Color color)
    {
        super(c);
        _color = color;
    }

    void apply()
    {
        ((Control) _widget).setBackground(_color);
    }

    private final Color _color;
}

class BackgroundImageUpdate extends WidgetUpdate
{
    BackgroundImageUpdate(Control c, Image image)
    {
        super(c);
        _image = image;
    }

    void apply()
    {
        ((Control) _widget).setBackgroundImage(_image);
    }

    private final Image _image;
}

class ForegroundColorUpdate extends WidgetUpdate
{
    ForegroundColorUpdate(Control c, Color color)
    {
        super(c);
        _color = color;
    }

    void apply()
    {
        ((Control) _widget).setForeground(_color);
    }

    private final Color _color;
}

class EnabledStateUpdate extends WidgetUpdate
{
    EnabledStateUpdate(Widget w, boolean enabled)
    {
        super(w);
        _enabled = enabled;
    }

    void apply()
    {
        // As in TooltipUpdate, the widget must be a Control or a ToolItem.
        if (_widget instanceof Control)
            ((Control) _widget).setEnabled(_enabled);
        else
            ((ToolItem) _widget).setEnabled(_enabled);
    }

    private final boolean _enabled;
}

class LinkUpdate extends WidgetUpdate
{
    LinkUpdate(Link link, String text)
    {
        super(link);
        _text = text;
    }

    void apply()
    {
        ((Link) _widget).setText(_text);
    }

    private final String _text;
}

class DisposeListenerUpdate extends WidgetUpdate
{
    DisposeListenerUpdate(Control c, DisposeListener listener, boolean add)
    {
        super(c);
        _listener = listener;
        _add = add;
    }

    void apply()
    {
        // The listener is added or removed on the display thread, and not at all once the control
        // is disposed.
        if (_add)
            _widget.addDisposeListener(_listener);
        else
            _widget.removeDisposeListener(_listener);
    }

    private final DisposeListener _listener;
    private final boolean _add;
}

class ScrollPositionUpdate extends WidgetUpdate
{
    ScrollPositionUpdate(ScrolledComposite scroller, Control show)
    {
        super(scroller);
        _show = show;
    }

    void apply()
    {
        // The scrolled composite and the control to reveal are checked separately, since either
        // may be disposed before the update runs.
        if (!_show.isDisposed())
            ((ScrolledComposite) _widget).showControl(_show);
    }

    private final Control _show;
}

class ShellUpdate extends WidgetUpdate
{
    ShellUpdate(Shell shell, boolean activate)
    {
        super(shell);
        _activate = activate;
    }

    void apply()
    {
        // With activate false nothing is done; a minimized shell is restored first so forceActive
        // brings up a visible window.
        if (_activate)
        {
            ((Shell) _widget).setMinimized(false);
            ((Shell) _widget).forceActive();
        }
    }

    private final boolean _activate;
}

/** Visibility and/or redraw of one control; configured before scheduling. */
class ControlUpdate extends WidgetUpdate
{
    ControlUpdate(Control c)
    {
        super(c);
    }

    void setVisibility(boolean visible)
    {
        _visible = visible;
    }

    void performRedraw(boolean redraw)
    {
        _redraw = redraw;
    }

    void apply()
    {
        Control c = (Control) _widget;
        // _visible is a Boolean so that null means visibility was never set and is left unchanged;
        // redraw runs only when performRedraw(true) was called.
        if (_visible != null)
            c.setVisible(_visible);
        if (_redraw)
            c.redraw();
    }

    private Boolean _visible;
    private boolean _redraw;
}

/** Weights of a sash form, or maximizing one of its controls. */
class SashFormUpdate extends WidgetUpdate
{
    /**
     * The constructor chosen fixes the mode: non-null weights mean setWeights, otherwise the
     * maximized control is set.
     */
    SashFormUpdate(SashForm sash, int[] weights)
    {
        super(sash);
        _weights = weights;
        _maximized = null;
    }

    SashFormUpdate(Composite sash, Control maximized)
    {
        super(sash);
        _weights = null;
        _maximized = maximized;
    }

    void apply()
    {
        // The maximizing constructor accepts any Composite, so it must be a SashForm or a
        // LiveSashForm; the instanceof test picks the cast.
        if (_weights != null)
            ((SashForm) _widget).setWeights(_weights);
        else if (_widget instanceof SashForm)
            ((SashForm) _widget).setMaximizedControl(_maximized);
        else
            ((com.novocode.naf.swt.custom.LiveSashForm) _widget).setMaximizedControl(_maximized);
    }

    private final int[] _weights;
    private final Control _maximized;
}

class DialogOpenUpdate implements AsyncUpdateTarget
{
    DialogOpenUpdate(Dialog dialog)
    {
        this(dialog, false);
    }

    /**
     * close true closes the dialog and false opens it; there is no disposal check before either.
     */
    DialogOpenUpdate(Dialog dialog, boolean close)
    {
        _dialog = dialog;
        _close = close;
    }

    public void execute()
    {
        if (_close)
            _dialog.close();
        else
            _dialog.open();
    }

    private final Dialog _dialog;
    private final boolean _close;
}

class DialogMessageUpdate implements AsyncUpdateTarget
{
    DialogMessageUpdate(TitleAreaDialog dialog)
    {
        _dialog = dialog;
    }

    /**
     * Must be called before execute runs; _type is passed unchanged to TitleAreaDialog.setMessage.
     */
    void setMessage(String message, int type)
    {
        _message = message;
        _type = type;
    }

    public void execute()
    {
        Shell shell = _dialog.getShell();
        // A dialog whose shell is not created yet or already disposed drops the message instead of
        // setting it.
        if (shell != null && !shell.isDisposed())
            _dialog.setMessage(_message, _type);
    }

    private final TitleAreaDialog _dialog;
    private String _message;
    private int _type;
}

class TableViewerUpdate extends WidgetUpdate
{
    /**
     * This constructor sets _items; the provider constructor leaves it null, which is how apply
     * tells the two modes apart.
     */
    TableViewerUpdate(TableViewer viewer, Object[] items, boolean remove)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _items = items;
        _remove = remove;
    }

    TableViewerUpdate(TableViewer viewer, IStructuredContentProvider content, ITableLabelProvider labels, Object input)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _content = content;
        _labels = labels;
        _input = input;
    }

    void apply()
    {
        if (_items != null)
        {
            if (_remove)
                _viewer.remove(_items);
            else
                _viewer.add(_items);
            return;
        }
        // Providers are set before the input so the new input is read and labelled through them.
        _viewer.setContentProvider(_content);
        _viewer.setLabelProvider(_labels);
        _viewer.setInput(_input);
    }

    private final TableViewer _viewer;
    private Object[] _items;
    private boolean _remove;
    private IStructuredContentProvider _content;
    private ITableLabelProvider _labels;
    private Object _input;
}

class TreeViewerUpdate extends WidgetUpdate
{
    TreeViewerUpdate(TreeViewer viewer, IStructuredContentProvider content, ITableLabelProvider labels, Object input)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _content = content;
        _labels = labels;
        _input = input;
        _set_input = true;
    }

    /**
     * Refresh mode: _input holds the element to refresh, and _selection and _set_input stay unset.
     */
    TreeViewerUpdate(TreeViewer viewer, Object element)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _input = element;
    }

    TreeViewerUpdate(TreeViewer viewer, ISelection selection)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _selection = selection;
    }

    void apply()
    {
        // A non-null selection wins, then the provider mode flagged by _set_input; anything else
        // refreshes the stored element.
        if (_selection != null)
            _viewer.setSelection(_selection, true);
        else if (_set_input)
        {
            _viewer.setContentProvider(_content);
            _viewer.setLabelProvider(_labels);
            _viewer.setInput(_input);
        }
        else
            _viewer.refresh(_input);
    }

    private final TreeViewer _viewer;
    private IStructuredContentProvider _content;
    private ITableLabelProvider _labels;
    private Object _input;
    private ISelection _selection;
    private boolean _set_input;
}

class ViewerRefreshUpdate extends WidgetUpdate
{
    ViewerRefreshUpdate(StructuredViewer viewer, Object element, boolean labels)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _element = element;
        _labels = labels;
    }

    void apply()
    {
        // A null element refreshes the whole viewer; _labels true also updates labels of elements
        // already shown.
        if (_element == null)
            _viewer.refresh(_labels);
        else
            _viewer.refresh(_element, _labels);
    }

    private final StructuredViewer _viewer;
    private final Object _element;
    private final boolean _labels;
}

class ViewerInputUpdate extends WidgetUpdate
{
    ViewerInputUpdate(Viewer viewer, Object input)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _input = input;
    }

    void apply()
    {
        _viewer.setInput(_input);
    }

    private final Viewer _viewer;
    private final Object _input;
}

class ViewerSelectionUpdate extends WidgetUpdate
{
    ViewerSelectionUpdate(Viewer viewer, ISelection selection)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _selection = selection;
    }

    void apply()
    {
        // true asks the viewer to reveal the new selection.
        _viewer.setSelection(_selection, true);
    }

    private final Viewer _viewer;
    private final ISelection _selection;
}

class ViewerExpansionUpdate extends WidgetUpdate
{
    ViewerExpansionUpdate(TreeViewer viewer, int level, Object node)
    {
        super(viewer.getControl());
        _viewer = viewer;
        _level = level;
        _node = node;
    }

    void apply()
    {
        // A null node expands the whole tree to _level; otherwise only that node's subtree is
        // expanded.
        if (_node == null)
            _viewer.expandToLevel(_level);
        else
            _viewer.expandToLevel(_node, _level);
    }

    private final TreeViewer _viewer;
    private final int _level;
    private final Object _node;
}

class ColumnShowUpdate implements AsyncUpdateTarget
{
    ColumnShowUpdate(ColumnManager manager, int column, boolean show)
    {
        _manager = manager;
        _column = column;
        _show = show;
    }

    public void execute()
    {
        // The single column is wrapped in a one-element array because the manager takes arrays of
        // columns.
        if (_show)
            _manager.showColumns(new int[] { _column });
        else
            _manager.hideColumns(new int[] { _column });
    }

    private final ColumnManager _manager;
    private final int _column;
    private final boolean _show;
}

class ContentChangedUpdate implements AsyncUpdateTarget
{
    ContentChangedUpdate(ColumnManager manager)
    {
        _manager = manager;
    }

    public void execute()
    {
        _manager.contentChanged();
    }

    private final ColumnManager _manager;
}

class HelpUpdate implements AsyncUpdateTarget
{
    HelpUpdate(String help_id)
    {
        _help_id = help_id;
    }

    public void execute()
    {
        // Looks up the workbench help system at run time, so it needs a running workbench when
        // execute runs.
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(_help_id);
    }

    private final String _help_id;
}
