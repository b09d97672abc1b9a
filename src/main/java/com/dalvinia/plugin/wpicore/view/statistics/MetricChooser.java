/*
 * Lets the user pick one metric, from the definitions of one or more metric sets, in a read-only
 * combo whose trailing "None" entry means no metric. setSource builds the metric list, optionally
 * keeping only numeric metrics other than elapsed time, and fill() rebuilds the combo from that
 * list. fill() keeps the current selection while the list still contains it, else falls back to
 * the default and then to the first entry. The _listener obtained from the dispatcher is called
 * both when fill() changes the selection and when the user picks an item. fill() reads
 * _metric_defs, so a setSource overload must run before it.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class MetricChooser extends Composite implements SelectionListener
    {
    /**
     * Targets added through addMetricChooserListener are held here; fill() and widgetSelected call
     * the _listener obtained from this dispatcher.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher (MetricChooserListener.class);
    protected MetricChooserListener _listener = (MetricChooserListener) MethodDispatcher.getImplementation(_listener_manger);
    /**
     * When true, setSource keeps only numeric metrics and drops elapsed time.
     */
    private boolean _filter_chartable;
    private Combo _chooser;
    private MetricDefinition _default_selection;
    private MetricDefinition _current_selection;
    private List<MetricDefinition> _metric_defs;
    /**
     * Set only by the single-set setSource overloads, after the array overload has cleared it;
     * getSelectedMetricIndex needs it.
     */
    private MetricSetDefinition _original_set;
    
    public MetricChooser(Composite parent, MetricDefinition default_selection, boolean filter_chartable)
        {
        super(parent, SWT.NULL);

        _default_selection = default_selection;
        _current_selection = default_selection;
        _filter_chartable = filter_chartable;
        
        setLayout(new BorderLayout());
        
        _chooser = new Combo(this, SWT.READ_ONLY);
        _chooser.setLayoutData(BorderLayout.NORTH);
        _chooser.addSelectionListener(this);
        }
    
    /**
     * Empty override so SWT permits subclassing Composite.
     */
    protected void checkSubclass()
        {
        }
    
    /**
     * Chooses the selection in three steps: keep the current metric if the list has it, else the
     * default if the list has it, else the first list entry. For an empty list, get(0) throws, the
     * exception is caught, and the selection becomes null. A null current selection skips both
     * fallbacks and ends on None.
     */
    private void fill()
        {
        MetricDefinition prior_selection = _current_selection;
        MetricDefinition selection = _current_selection;
            
        if(! _metric_defs.contains(selection) && (selection != null))
            selection = _default_selection;
            
        if(! _metric_defs.contains(selection) && (selection != null))
            try {
                selection = _metric_defs.get(0);
                _current_selection = selection;
                }
            catch (Exception e)
                { selection = null; _current_selection = null; }
        else
            _current_selection = selection;
            
        // indexOf gives -1 for null or an absent metric, which selects None below.
        int selection_index = _metric_defs.indexOf(selection);
            
        _chooser.removeAll();
        
        for (MetricDefinition metric_def : _metric_defs)
            _chooser.add(metric_def.getName());
        
        // None is appended after every metric, so combo index i below the list size is also index
        // i in _metric_defs; widgetSelected relies on this.
        _chooser.add(TextFactory.getText("None"));

        if(selection_index >= 0)
            _chooser.select(selection_index);
        else
            // Select the "None"
            _chooser.select(_chooser.getItemCount() - 1);
            
        _chooser.setEnabled(_chooser.getItemCount() > 0);
        
        // Compares by reference and notifies only when fill changed the selection; the index
        // passed is -1 when the new selection is null.
        if(prior_selection != _current_selection)
            _listener.metricSelected(_current_selection, selection_index);
        }
            
    /**
     * The array overload resets _original_set to null, so it is assigned only after that call
     * returns.
     */
    public void setSource(MetricSetDefinition set_def)
        {
        setSource(new MetricSetDefinition[] { set_def });
        _original_set = set_def;
        fill();
        }

    /**
     * Makes definition both the default and the current selection before the last fill, so it wins
     * whenever the list contains it.
     */
    public void setSource(MetricSetDefinition set_def, MetricDefinition definition)
        {
        setSource(new MetricSetDefinition[] { set_def });
        _original_set = set_def;
        _default_selection = definition;
        _current_selection = definition;
        fill();
        }

    /**
     * Collects definitions in set order, skipping duplicates across sets; a null array yields an
     * empty list, leaving only None in the combo.
     */
    public void setSource(MetricSetDefinition[] set_defs)
        {
        _original_set = null;
        _metric_defs = new ArrayList<MetricDefinition>();
            
        if(set_defs != null)
            {
            for (MetricSetDefinition set_def : set_defs)
                for (MetricDefinition metric_def : set_def.getDefinitionList())
                    if(! _metric_defs.contains(metric_def))
                        if((! _filter_chartable)
                            || ((metric_def.isNumeric())
                                && (! metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME))))
                            _metric_defs.add(metric_def);
            }
            
        fill();
        }
        
    public MetricDefinition getSelectedMetric()
        {
        return _current_selection;
        }
        
    /**
     * Returns the position within the single source set, not the combo or filtered list index, so
     * the two differ when filtering removed metrics.
     */
    public int getSelectedMetricIndex()
        {
        if(_original_set == null)
            throw new IllegalArgumentException
                    ("This method is only valid when setSource() is passed a single MetricSetDefinition");
        return _original_set.findDefinitionIndex(_current_selection);
        }
    
    public void widgetDefaultSelected(SelectionEvent e)
        {
        }
        
    /**
     * Selecting the last item sends null to listeners; otherwise the combo index is used directly
     * as the list index. Listeners run before _current_selection is updated, so during
     * notification getSelectedMetric still returns the previous metric.
     */
    public void widgetSelected(SelectionEvent e)
        {
        if(e.getSource() == _chooser)
            {
            int index = _chooser.getSelectionIndex();
            if(_chooser.getSelectionIndex() == _chooser.getItemCount() - 1) // Last item is "None"
                {
                _listener.metricSelected(null, index);
                _current_selection = null;
                }
            else
                {
                MetricDefinition metric_def = _metric_defs.get(index);
                _listener.metricSelected(metric_def, index);
                _current_selection = metric_def;
                }
            }
        }
    
    public void addMetricChooserListener(MetricChooserListener listener)
        {
        _listener_manger.addTarget(listener);
        }
        
    public void removeMetricChooserListener(MetricChooserListener listener)
        {
        _listener_manger.removeTarget(listener);
        }
    }
