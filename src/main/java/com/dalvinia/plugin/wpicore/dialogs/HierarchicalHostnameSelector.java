/*
 * Shows hostnames from a HostnamePreferences object as a checkbox tree, where grouped hostnames
 * expand into their subdomains. All tree structure, check states and grayed states are read from
 * the preferences. A check click writes straight back to the preferences, then notifies registered
 * listeners with a null event and refreshes. The viewer exists only after createControl() has run,
 * so before that getControl() returns null and refresh() does nothing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences.Hostname;
import com.dalvinia.plugin.wpicore.utils.StringStyles;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A selector for hostnames with a tree view of 'foo.example', 'bar.foo.example', 'baz.foo.example'..
 */
public class HierarchicalHostnameSelector {
    public HierarchicalHostnameSelector(HostnamePreferences prefs) {
        _preferences = prefs;
    }

    /**
     * Create the control to configure the selection.
     *
     * @param parent the parent to put it in
     * @return the control
     */
    public Control createControl(Composite parent) {
        _control = new Composite(parent, SWT.NONE);
        _control.setLayout(new GridLayout(1, false));

        _viewer = new CheckboxTreeViewer(_control, SWT.BORDER);
        _viewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL,
                true, true));
        ColumnViewerToolTipSupport.enableFor(_viewer);

        _viewer.setContentProvider(createContentProvider());
        _viewer.setLabelProvider(createLabelProvider());
        _viewer.setCheckStateProvider(createCheckStateProvider());
        _viewer.addCheckStateListener(createCheckStateListener());
        _viewer.setSorter(new ViewerSorter() {

            public int compare(Viewer viewer, Object e1, Object e2) {
                return ((Hostname) e1).compareTo((Hostname) e2);
            }

        });
        // The input object is only handed over. The content provider ignores it and asks the
        // preferences directly for top-level elements and children.
        _viewer.setInput(_preferences.getHostnames());

        return _control;
    }

    private ITreeContentProvider createContentProvider() {
        return new ITreeContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Object[] getElements(Object inputElement) {
                Set<Hostname> result = _preferences.getTopLevelElements();
                return result.toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                Hostname parent = (Hostname) parentElement;
                Set<Hostname> result = _preferences.getChildren(parent);
                return result.toArray();
            }

            @Override
            public Object getParent(Object element) {
                Hostname child = (Hostname) element;
                // Only hostnames in the preferences' group set report children. Any other element
                // is a leaf, even if getChildren would return something for it.
                return _preferences.getGroupedParent(child);
            }

            @Override
            public boolean hasChildren(Object element) {
                return _preferences.getGroups().contains(element);
            }

        };
    }

    private IBaseLabelProvider createLabelProvider() {
        return new StyledCellLabelProvider() {

            @Override
            public String getToolTipText(Object element) {
                String result = ((Hostname)element).toString();
                // matches() tests the whole string, so only a name of exactly ten lowercase
                // letters such as "abcdefghij" qualifies, and "abcdefghij.com" does not. An
                // unfamiliar ten-letter name gets both the ten-letter note and the unfamiliar
                // note.
                if (((Hostname)element).toString().matches("[a-z]{10}")) {
                    if (_preferences.isUnfamiliar((Hostname)element)) {
                        result += "\n\n" + TextFactory.getText("HierarchicalHostnameSelector.10letters");
                    }
                }
                if (isUnfamiliar((Hostname)element)) {
                    result += "\n\n" + TextFactory.getText("HierarchicalHostnameSelector.unfamiliar");
                }
                return StringUtils.poorMansWordWrap(result);
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                // Returning true makes every property update relabel the item, so highlight and
                // bold styling follow changes in the preferences.
                return true; // react to all changes
            }

            private boolean isUnfamiliar(Hostname d) {
                return _preferences.isUnfamiliar(d);
            }

            @Override
            public void update(ViewerCell element) {
                Hostname d = (Hostname) element.getElement();
                StyledString result = new StyledString();
                String primary = d.primaryName();
                String begin = d.toString().substring(0, d.toString().indexOf(primary));
                String end = d.toString().substring(begin.length() + primary.length());

                StyledString.Styler normal = null;
                // For an unfamiliar hostname all three parts use the highlighted styler, and the
                // primary part adds bold on top of it. Familiar names use the default style with
                // only the primary part in bold.
                if (isUnfamiliar(d)) {
                    normal = StringStyles.makeHighlightedStyler(normal);
                }
                if (d._grouped) {
                    result.append("*.");
                }
                result.append(begin, normal);
                result.append(primary, StringStyles.makeBoldStyler(normal));
                result.append(end, normal);
                // Grouped entries are shown as "*.name" followed by a counter-styled note that all
                // subdomains are included.
                if (d._grouped) {
                    result.append(" (" + TextFactory.getText("All_subdomains_of_X", new Object[]{d.toString()}) + ")",
                                  StyledString.COUNTER_STYLER);
                }

                element.setText(result.getString());
                element.setStyleRanges(result.getStyleRanges());
            }

        };
    }

    private ICheckStateListener createCheckStateListener() {
        return new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Hostname d = (Hostname)event.getElement();
                // The selection is stored before listeners run, so they read the new state through
                // getSelection(). The null event means listeners must not expect event details.
                // Refreshing updates parent grayed states and child checks that the preferences
                // may have changed.
                _preferences.setSelection(d, event.getChecked());
                notifyListeners(null);
                refresh();
            }
        };
    }

    private ICheckStateProvider createCheckStateProvider() {
        return new ICheckStateProvider() {

            public boolean isChecked(Object element) {
                return _preferences.getSelection((Hostname)element);
            }

            public boolean isGrayed(Object element) {
                // An element is grayed when the preferences report mixed selections among its
                // children, so a partly selected group shows as checked and grayed.
                return _preferences.hasMixedChildSelections((Hostname)element);
            }

        };
    }

    /**
     * Get the control to configure the selection.
     * @return the control
     */
    public Control getControl() {
        return _control;
    }

    /**
     * Get the selected hostnames (to use)
     *
     * @return set of hostnames that are selected
     */
    public Set<String> getSelection() {
        return _preferences.getSelection();
    }

    /**
     * Get the selected hostnames (to NOT use)
     *
     * @return set of hostnames that are unselected
     */
    public Set<String> getInverseSelection() {
        return _preferences.getInverseSelection();
    }

    /**
     * Add a listener that will be notified when the user changes the selection.
     * @param listener the listener to notify
     */
    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    /**
     * Do notify all listeners that the user changed the selection.
     */
    public void notifyListeners(Event event) {
        for (Listener listener : _listeners) {
            listener.handleEvent(event);
        }
    }

    /**
     * Cause a refresh of the UI.
     */
    public void refresh() {
        // Installing a fresh check-state provider makes the viewer query check and grayed states
        // again for the items it shows.
        if (_viewer != null) {
            _viewer.setCheckStateProvider(createCheckStateProvider());
        }
    }

    /**
     * Listeners are only added, never removed.
     */
    private final List<Listener> _listeners = new ArrayList<Listener>();
    private final HostnamePreferences _preferences;
    private Composite _control;
    /**
     * Null until createControl() runs.
     */
    private CheckboxTreeViewer _viewer;
}
