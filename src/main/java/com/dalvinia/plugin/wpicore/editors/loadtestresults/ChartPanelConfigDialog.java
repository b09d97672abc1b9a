/*
 * Shows the result definition's metric sets in a tree on the left and, for the set picked, its
 * numeric metrics in a list on the right. _metric_indexes maps each list row to that metric's
 * index within its set, because non-numeric metrics are left out of the list. setTestResults must
 * be called before the dialog opens, since createDialogArea reads the definition from it. A
 * selection given beforehand is shown on opening. On OK, a new MetricSelection is kept only when
 * both a set and a metric are chosen.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks the metric a results chart shows: a metric set (test summary, testcase, page, transaction,
 * engine or server) in a tree, then one of its numeric metrics.
 */
public class ChartPanelConfigDialog extends Dialog
{
    public ChartPanelConfigDialog(Shell shell)
    {
        super(shell);
        // RESIZE is added to the default style so the tree and list can grow with the dialog.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setTestResults(LoadtestResult result)
    {
        _result = result;
    }

    public void setSelection(MetricSelection selection)
    {
        _selection = selection;
    }

    /** The chosen metric (the one given, when not accepted). */
    public MetricSelection getSelection()
    {
        return _selection;
    }

    public boolean isAccepted()
    {
        return _accepted;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        getShell().setText(TextFactory.getText("ChartPanelConfigDialog.title"));
        Composite area = (Composite) super.createDialogArea(parent);
        // Two equal-width columns hold the tree on the left and the metric list on the right.
        area.setLayout(new GridLayout(2, true));

        _sets = new TreeViewer(area, SWT.BORDER | SWT.SINGLE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 300;
        data.widthHint = 250;
        _sets.getControl().setLayoutData(data);
        _sets.setContentProvider(new SetContentProvider());
        _sets.setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                return ((MetricSetDefinition) element).getName();
            }
        });
        _sets.setInput(_result.getDefinition());
        // Each change of set refills the list, which also drops the metric chosen before.
        _sets.addSelectionChangedListener(e -> fillMetrics(selectedSet()));

        _metrics = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        _metrics.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        if (_selection != null)
        {
            MetricSetDefinition set = _result.getDefinition().findDefinition(_selection._set_id);
            if (set != null)
            {
                // Selecting the set fires the listener above, which fills the list and
                // _metric_indexes before the row is looked up. Reveal set to true expands the tree
                // down to the set, which relies on getParent.
                _sets.setSelection(new StructuredSelection(set), true);
                // The saved metric index is mapped back to its list row. A metric that is no
                // longer listed leaves no row selected.
                int row = _metric_indexes.indexOf(_selection._metric_index);
                if (row >= 0)
                    _metrics.select(row);
            }
        }
        return area;
    }

    private MetricSetDefinition selectedSet()
    {
        return (MetricSetDefinition) ((IStructuredSelection) _sets.getSelection()).getFirstElement();
    }

    /** Lists the numeric metrics of the set; only those can be charted. */
    private void fillMetrics(MetricSetDefinition set)
    {
        _metrics.removeAll();
        _metric_indexes.clear();
        if (set == null)
            return;
        // Given metrics text, number, text, number, the list gets two rows and _metric_indexes
        // holds 1 and 3.
        for (int i = 0; i < set.getNumberDefinitions(); i++)
        {
            MetricDefinition metric = set.getDefinition(i);
            if (metric.isNumeric())
            {
                _metrics.add(metric.getName());
                _metric_indexes.add(i);
            }
        }
    }

    @Override
    protected void okPressed()
    {
        MetricSetDefinition set = selectedSet();
        int row = _metrics.getSelectionIndex();
        // Without both a set and a metric the dialog still closes, but _selection and _accepted
        // are left as they were.
        if (set != null && row >= 0)
        {
            _selection = new MetricSelection(set.getSetId(), _metric_indexes.get(row));
            _accepted = true;
        }
        super.okPressed();
    }

    /** The test summary, engine and server groups at the top, each with its sub-sets below. */
    private static class SetContentProvider implements ITreeContentProvider
    {
        @Override
        public Object[] getElements(Object input)
        {
            LoadtestResultDefinition def = (LoadtestResultDefinition) input;
            // Only these three sets are roots, and every other set in the tree is reached as a
            // sub-set through getChildren.
            return new Object[] { def.getTestSummaryDefinition(), def.getEngineDefinition(), def.getServerDefinition() };
        }

        @Override
        public Object[] getChildren(Object parent)
        {
            return ((MetricSetDefinition) parent).getSubsets().toArray();
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            // The input is kept so getParent can search from the roots.
            _input = newInput;
        }

        @Override
        public Object getParent(Object element)
        {
            if (_input == null)
                return null;
            // The first root that finds a parent for the element supplies it; null is returned if
            // none does.
            for (Object root : getElements(_input))
            {
                Object found = ((MetricSetDefinition) root).findParent((MetricSetDefinition) element);
                if (found != null)
                    return found;
            }
            return null;
        }

        private Object _input;

        @Override
        public boolean hasChildren(Object element)
        {
            return !((MetricSetDefinition) element).getSubsets().isEmpty();
        }
    }

    private LoadtestResult _result;
    private MetricSelection _selection;
    private boolean _accepted;
    private TreeViewer _sets;
    private org.eclipse.swt.widgets.List _metrics;
    private final List<Integer> _metric_indexes = new ArrayList<Integer>();
}
