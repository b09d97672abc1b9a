/*
 * Shows each viewer factory as a tab in an SWT TabFolder and asks the superclass for that
 * factory's viewer when its tab becomes selected. Each tab stores its factory under a data key, so
 * any tab selection, from a user click or from setSelectedTab(int), maps back to a factory. The
 * viewer's control is attached to its tab only the first time that tab is shown.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A UrlViewer that shows all instanced viewers that can be browsed through an
 * SWT TabFolder.  Functionality is limited to that of the superclass.
 */
public class TabbedSelectableUrlViewer extends AbstractSelectableUrlViewer {

    private final TabFolder _folder;
    /**
     * Key under which each TabItem stores its UrlViewerFactory; both selection handling and
     * getSelectedViewer read the factory back through it.
     */
    private static final String FACTORY_DATA_KEY = "factory";

    public TabbedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory... viewers) {
        super(style, viewers);
        _folder = new TabFolder(parent, SWT.TOP);
        for (int idx = 0; idx < viewers.length; idx++) {
            UrlViewerFactory factory = viewers[idx];
            TabItem tab = new TabItem(_folder, SWT.NONE);
            tab.setText(factory.getName());
            tab.setImage(factory.getImage());
            tab.setData(FACTORY_DATA_KEY, factory);
        }
        // If the folder already reports a selected tab, the last one is used; otherwise the first
        // tab is chosen so that a viewer shows from the start. An empty factory list selects
        // nothing.
        TabItem[] selected = _folder.getSelection();
        if (selected != null && selected.length > 0) {
            setSelectedTab(selected[selected.length - 1]);
        } else if (_folder.getItemCount() > 0) {
            setSelectedTab(0);
        }
        // Tabs the user picks later go through the same setSelectedTab path as the initial
        // selection.
        _folder.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                setSelectedTab((TabItem)evt.item);
            }
        });
    }

    void setSelectedTab(TabItem item) {
        UrlViewerFactory factory = (UrlViewerFactory)item.getData(FACTORY_DATA_KEY);
        UrlViewer viewer = selectViewer(factory);
        // The control is attached only while the tab has none, so later selections keep the
        // control set the first time.
        if (item.getControl() == null) {
            item.setControl(viewer.getControl());
        }
    }

    /**
     * TabFolder.setSelection does not send selection events, so the viewer is activated explicitly
     * here instead of through the listener.
     */
    public void setSelectedTab(int tab) {
        _folder.setSelection(tab);
        setSelectedTab(_folder.getItem(tab));
    }

    public Collection<UrlViewerFactory> getSelectedViewer() {
        TabItem[] tabs = _folder.getSelection();
        // A null selection gives an empty list; an empty array falls through the loop and also
        // yields an empty list.
        if (tabs == null) {
            return Collections.emptyList();
        }
        List<UrlViewerFactory> results = new ArrayList<UrlViewerFactory>(tabs.length);
        for (TabItem item : tabs) {
            results.add((UrlViewerFactory)item.getData(FACTORY_DATA_KEY));
        }
        return results;
    }

    protected Composite getContainer() {
        return _folder;
    }
}
