/*
 * Puts a list of testcases above another UrlViewer in a vertical sash and drives that inner
 * viewer's input from the list's selection. setInput fills the list, selects every entry and hands
 * all testcases to the inner viewer. After that, each post-selection change replaces the inner
 * viewer's input with only the selected testcases. Every other UrlViewer method is passed straight
 * to the inner viewer, so columns, filters, sorting, menus and row selection all belong to it.
 * When there is exactly one testcase, the inner viewer is maximized and the list is hidden.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.NamedLabelProvider;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * A UrlViewer that augments another UrlViewer with a list of involved testcases,
 * allowing them to be disabled as necessary.  The specified viewer factory is
 * used to construct the underlying urlviewer, and this class is responsible for
 * forwarding some (but not all) items to the underlying UrlViewer.
 */
public class TestcaseListUrlViewer implements UrlViewer {

    private final SashForm _sash;
    /**
     * Inner viewer built from the given factory; every forwarded call below goes to it.
     */
    final UrlViewer _sub_viewer;
    private final ListViewer _testcase_list;

    public TestcaseListUrlViewer(Composite parent, int style, UrlViewerFactory subfactory) {
        _sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);

        Composite testcase_list = new Composite(_sash, SWT.NONE);
        testcase_list.setLayout(new GridLayout());
        Label tclabel = new Label(testcase_list, SWT.LEFT);
        tclabel.setText(TextFactory.getText("Testcases"));
        tclabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        _testcase_list = new ListViewer(testcase_list);
        GridData listdata = new GridData(SWT.FILL, SWT.FILL, true, true);
        listdata.horizontalIndent = 5;
        _testcase_list.getControl().setLayoutData(listdata);
        _testcase_list.setContentProvider(ArrayContentProvider.getInstance());
        _testcase_list.setLabelProvider(new NamedLabelProvider());
        // Post-selection events arrive after the selection settles, for example once keyboard
        // navigation pauses, so the inner viewer is not reloaded at every intermediate step.
        _testcase_list.addPostSelectionChangedListener(new ISelectionChangedListener() {

            @SuppressWarnings({"rawtypes", "unchecked"})
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                List<?> recordings;
                // An empty selection clears the inner viewer instead of showing all testcases.
                if (selection.isEmpty()) {
                    recordings = Collections.EMPTY_LIST;
                } else {
                    recordings = ((IStructuredSelection)event.getSelection()).toList();
                }
                // _sub_viewer is assigned further down in this constructor; the listener reads the
                // field when an event fires, not when it is registered.
                _sub_viewer.setInput((Collection)recordings);
            }
        });

        // Created after the list composite, so it is the sash's second child: with weights {1, 3}
        // the list gets a quarter of the height and the viewer three quarters.
        _sub_viewer = subfactory.createViewer(_sash, style);
        _sash.setWeights(new int[]{1, 3});
    }

    public Control getControl() {
        return _sash;
    }

    public void setInput(Collection<HTTPTestCase> testcases) {
        Control max = null;
        // With exactly one testcase the list adds nothing, so the inner viewer is maximized to
        // fill the sash; any other count, including zero, shows both panes.
        if (testcases.size() == 1) {
            max = _sub_viewer.getControl();
        }
        _sash.setMaximizedControl(max);
        _testcase_list.setInput(testcases);
        // When it can be computed, a default selection should be provided to avoid having
        // nothing initially shown in the urlviewer.
        _testcase_list.getList().selectAll();
        // Selecting the SWT list directly does not fire JFace selection events, so the inner
        // viewer is given the full set here.
        _sub_viewer.setInput(testcases);
    }

    /**
     * Selection comes from the inner viewer, not from the testcase list, so listeners see the
     * viewer's rows.
     */
    public IPostSelectionProvider getPostSelectionProvider() {
        return _sub_viewer.getPostSelectionProvider();
    }

    public void addOpenListener(IOpenListener listener) {
        _sub_viewer.addOpenListener(listener);
    }

    public void addColumn(ColumnConfig config, boolean initial_visiblity) {
        _sub_viewer.addColumn(config, initial_visiblity);
    }

    public void setCellLinesVisible(boolean linesvisible) {
        _sub_viewer.setCellLinesVisible(linesvisible);
    }

    public void setColumnsMoveable(boolean moveable) {
        _sub_viewer.setColumnsMoveable(moveable);
    }

    public void setColumnVisible(ColumnConfig config, boolean visible) {
        _sub_viewer.setColumnVisible(config, visible);
    }

    public Collection<HTTPTestCase> getVisibleTestcases() {
        return _sub_viewer.getVisibleTestcases();
    }

    public void removeFilter(ViewerFilter filter) {
        _sub_viewer.removeFilter(filter);
    }

    public void addFilter(ViewerFilter filter) {
        _sub_viewer.addFilter(filter);
    }

    public void setFilters(ViewerFilter... filters) {
        _sub_viewer.setFilters(filters);
    }

    public void refresh() {
        _sub_viewer.refresh();
    }

    public void update(Object element, String[] properties) {
        _sub_viewer.update(element, properties);
    }

    public void update(Object[] elements, String[] properties) {
        _sub_viewer.update(elements, properties);
    }

    public void select(Collection<?> eles) {
        _sub_viewer.select(eles);
    }

    public ISelection getSelection() {
        return _sub_viewer.getSelection();
    }

    public void setHandlerService(IHandlerService service) {
        _sub_viewer.setHandlerService(service);
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        // Answers with itself when this wrapper already fits the requested type, for example
        // UrlViewer or Object; only other types are asked of the inner viewer.
        if (adapter.isInstance(this)) {
            return this;
        }
        return _sub_viewer.getAdapter(adapter);
    }

    public void setItemContextMenu(Menu menu) {
        _sub_viewer.setItemContextMenu(menu);
    }

    public void setColumnHeadingContextMenu(Menu menu) {
        _sub_viewer.setColumnHeadingContextMenu(menu);
    }

    public ViewerComparator getCurrentSorter() {
        return _sub_viewer.getCurrentSorter();
    }

    public void clearSort() {
        _sub_viewer.clearSort();
    }

    public boolean canSelect(Object element) {
        return _sub_viewer.canSelect(element);
    }
}
