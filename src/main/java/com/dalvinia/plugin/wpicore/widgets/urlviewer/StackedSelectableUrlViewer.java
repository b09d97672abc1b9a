/*
 * Shows one of several URL viewers at a time by stacking their controls in one composite with a
 * StackLayout, and offers one checkbox action per viewer factory for switching between them.
 * Activating a viewer, whether by index, by factory or by running its action, goes through
 * setActiveViewer(int). That method asks the superclass for the viewer, raises the viewer's
 * control to the top of the stack and sets the actions so that only the matching one is checked.
 * Listeners attached per factory hear about changes to that action's checked state.
 * synchronizeActionWithViewer builds on this to keep another action enabled only while its target
 * viewer is shown.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StackedSelectableUrlViewer extends AbstractSelectableUrlViewer {

    private final Composite _control;
    private final StackLayout _layout;
    /**
     * One checkbox action per factory, in the same order as the factory array, so an index into
     * either array refers to the same viewer; getSelectedViewer reads the checked state from here
     * rather than from the layout.
     */
    private final ViewerSelectionAction[] _selection_actions;

    public StackedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory... viewers) {
        // With no factories the initial index is -1, which the other constructor treats as
        // activating nothing; otherwise the first factory is shown.
        this(parent, style, viewers, viewers.length > 0 ? 0 : -1);
    }

    public StackedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory[] viewers, int active_viewer) {
        super(style, viewers);
        _control = new Composite(parent, SWT.NONE);
        _layout = new StackLayout();
        _control.setLayout(_layout);

        _selection_actions = new ViewerSelectionAction[viewers.length];
        for (int i = 0; i < viewers.length; i++) {
            ViewerSelectionAction vsa = new ViewerSelectionAction(viewers[i]);
            // Every action starts unchecked, so the setActiveViewer call below is what decides
            // which one is checked.
            vsa.setChecked(false);
            _selection_actions[i] = vsa;
        }
        // Activation must come after the actions are built, because setActiveViewer updates their
        // checked state.
        if (active_viewer >= 0) {
            setActiveViewer(active_viewer);
        }
    }

    public void setActiveViewer(UrlViewerFactory viewer) {
        // Finds the factory by its position in the superclass array; an unknown factory is
        // rejected with an exception rather than showing nothing.
        int index = ArrayUtils.indexOf(_viewer_factories, viewer);
        if (index < 0) {
            throw new IllegalArgumentException("no such viewer: " + viewer);
        }
        setActiveViewer(index);
    }

    /**
     * There is no bounds check: an index outside the factory array fails on the array access
     * before any action state changes.
     */
    public void setActiveViewer(int index) {
        selectViewer(_viewer_factories[index]);
        // Every action is set, not just the new one, so exactly one stays checked; each action
        // whose state actually changes fires a CHECKED property event to listeners added through
        // addViewerSelectionListener.
        for (int i = 0; i < _selection_actions.length; i++) {
            _selection_actions[i].setChecked(i==index);
        }
    }

    protected Composite getContainer() {
        return _control;
    }

    /**
     * Extends the superclass selection by bringing the chosen viewer's control to the front; when
     * the superclass returns no viewer, topControl becomes null and the stack shows nothing.
     */
    protected UrlViewer selectViewer(UrlViewerFactory factory) {
        UrlViewer viewer = super.selectViewer(factory);
        Control ctrl = null;
        if (viewer != null) {
            ctrl = viewer.getControl();
        }
        _layout.topControl = ctrl;
        // A StackLayout only applies a new topControl when the composite is laid out again.
        _control.layout();
        return viewer;
    }

    /**
     * Collects the factories whose actions are checked: one factory after setActiveViewer, or an
     * empty collection if nothing has been activated.
     */
    public Collection<UrlViewerFactory> getSelectedViewer() {
        Collection<UrlViewerFactory> viewers = new ArrayList<UrlViewerFactory>(_selection_actions.length);
        for (ViewerSelectionAction vsa : _selection_actions) {
            if (vsa.isChecked()) {
                viewers.add(vsa._factory);
            }
        }
        return viewers;
    }

    public IAction[] getSelectionActions() {
        // Returns a copy of the array so callers cannot replace its entries, although the action
        // objects themselves are shared.
        return _selection_actions.clone();
    }

    public void addViewerSelectionListener(final ViewerSelectionListener listener, final UrlViewerFactory factory) {
        for (ViewerSelectionAction vsa : _selection_actions) {
            // Matches by identity, not equals; a factory that is not in the array gets no listener
            // at all.
            if (vsa._factory == factory) {
                vsa.addPropertyChangeListener(new IPropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        if (Action.CHECKED.equals(event.getProperty())) {
                            Object value = event.getNewValue();
                            boolean checked;
                            // The new value is normally a Boolean; any other value is read through
                            // its string form, so "true" counts as checked and anything else as
                            // unchecked.
                            if (value instanceof Boolean) {
                                checked = (Boolean)value;
                            } else {
                                checked = Boolean.parseBoolean(value.toString());
                            }
                            listener.viewerSelectionChanged(factory, checked);
                        }
                    }
                });
            }
        }
    }

    public void synchronizeActionWithViewer(final IAction action, UrlViewerFactory targetviewer) {
        addViewerSelectionListener(new ViewerSelectionListener() {

            @Override
            public void viewerSelectionChanged(UrlViewerFactory viewer, boolean visible) {
                action.setEnabled(visible);
            }
        }, targetviewer);
        // Sets the starting enabled state now, because the listener only reacts to later changes.
        action.setEnabled(getSelectedViewer().contains(targetviewer));
    }

    /**
     * Checkbox action that carries its factory; running it, for example from a menu or toolbar,
     * activates that factory's viewer.
     */
    class ViewerSelectionAction extends Action {

        final UrlViewerFactory _factory;

        ViewerSelectionAction(UrlViewerFactory uvf) {
            super(uvf.getName(), IAction.AS_CHECK_BOX);
            setImageDescriptor(uvf.getImageDescriptor());
            String id = uvf.getId();
            // An action id is set only when the factory has an id of its own.
            if (id != null) {
                setId(toActionId(id));
            }
            _factory = uvf;
        }

        public void run() {
            setActiveViewer(_factory);
        }
    }

    /**
     * For a viewer id "x" this gives the class name followed by ".ViewerSelectionAction#x", so
     * callers can find the action for a viewer from the viewer's id alone.
     */
    public static String toActionId(String viewerid) {
        return StackedSelectableUrlViewer.class.getName() + ".ViewerSelectionAction#" + viewerid;
    }

    /**
     * A listener that will be notified whenever the selection state of a viewer changes.
     */
    public interface ViewerSelectionListener {

        /**
         * A callback to notify the listener that the selected viewer has changed.
         */
        public void viewerSelectionChanged(UrlViewerFactory viewer, boolean visible);
    }
}
