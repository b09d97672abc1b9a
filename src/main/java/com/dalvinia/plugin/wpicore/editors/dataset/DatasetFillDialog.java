/*
 * Presents a modal dialog that fills one column of a DataSet with generated values and writes them
 * back when OK is pressed. Choosing a fill method in the combo brings one of three option panels
 * to the top of a stacked area, and the panel's checks plus the quantity check decide the warning
 * text and whether Generate is enabled. Generate cancels any running job and submits a new one to
 * a single-thread executor, where the panel's generator runs off the UI thread. The finished list
 * is handed back on the UI thread, feeds a virtual preview table and enables OK. Each job has its
 * own AtomicBoolean, cleared on cancel, so a superseded job's result is dropped.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPModalDialog;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;
import com.dalvinia.util.generators.RandomDataGenerator;
import com.dalvinia.util.generators.SequentialDataGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DatasetFillDialog extends WPModalDialog implements KeyListener, SelectionListener, ValidationListener
{
    public DatasetFillDialog(Shell parentShell, DataSet dataset, DatasetEditor editor, int field_index)
    {
        super(parentShell);
        
        _dataset     = dataset;
        _editor      = editor;
        _field_index = field_index;
        // Starts empty, so the SetData listener and getFilledValues have a list before any
        // generation; later code replaces this reference rather than adding to it.
        _values      = Collections.synchronizedList(new ArrayList<String>());
        
        return;
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("DatasetFillDialog.title");
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite body = (Composite)super.createDialogArea(parent);
        
        GridLayout body_layout = new GridLayout(2, true);
        body.setLayout(body_layout);
        
        Composite west_area = new Composite(body, SWT.NONE);
        BorderLayout west_layout = new BorderLayout(5, 5);
        west_area.setLayout(west_layout);
        
        Composite layout = new Composite(west_area, SWT.NONE);
        layout.setLayoutData(BorderLayout.NORTH);
        layout.setLayout(new GridLayout(2, false));
        
        Label name_label = new Label(layout, SWT.NONE);
        name_label.setText(TextFactory.getText("Field_Name:"));
        name_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        Text name = new Text(layout, SWT.BORDER);
        // The field name is shown for reference only; the dialog always fills the column passed in
        // as field_index.
        name.setText(_dataset.getField(_field_index));
        name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        name.setEditable(false);
        
        Label quantity_label = new Label(layout, SWT.NONE);
        quantity_label.setText(TextFactory.getText("Quantity:"));
        quantity_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        _quantity = new ValidatedText(layout, SWT.BORDER);
        _quantity.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        // Defaults to the dataset's current row count, so a fill replaces the whole column unless
        // the user changes it.
        _quantity.setText(Integer.toString(_dataset.getNumberRows()));
        _quantity.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _quantity.addKeyListener(this);
        
        Label method_label = new Label(layout, SWT.NONE);
        method_label.setText(TextFactory.getText("Method:"));
        method_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        
        _method_chooser = new Combo(layout, SWT.READ_ONLY | SWT.DROP_DOWN);
        // Combo entries are added in FillMethod declaration order, so a combo index equals the
        // enum ordinal; widgetSelected and the select calls below depend on this.
        for (FillMethod method : FillMethod.values())
        {
            _method_chooser.add(method.getHumanReadableName());
        }
        _method_chooser.select(0);
        _method_chooser.addSelectionListener(this);
        
        _method_area = new Composite(layout, SWT.NONE);
        _method_area_layout = new StackLayout();
        _method_area.setLayout(_method_area_layout);
        _method_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        
        // A column with no stored generator falls back to DataGenerator.DEFAULT, so the panels
        // always receive a non-null generator.
        _current_generator = _dataset.getDataGenerator(_field_index);
        if (_current_generator == null)
        {
            _current_generator = DataGenerator.DEFAULT;
        }
        
        
        _random_panel = new RandomFillPanel(_method_area, _current_generator);
        _random_panel.addValidationListener(this);
        
        _sequence_panel = new SequenceFillPanel(_method_area, _dataset.getNumberRows(), _current_generator);
        _sequence_panel.addValidationListener(this);
        
        _list_panel = new ListFillPanel(_method_area, _current_generator);
        _list_panel.addValidationListener(this);
        
        // The combo and the top panel are set to match the type of the stored generator, so
        // reopening the dialog shows the method last used for this column.
        FillMethodPanel selected_panel = _random_panel;
        if (_current_generator instanceof RandomDataGenerator)
        {
            selected_panel = _random_panel;
            _method_chooser.select(FillMethod.RANDOM.ordinal());
        }
        else if (_current_generator instanceof SequentialDataGenerator)
        {
            selected_panel = _sequence_panel;
            _method_chooser.select(FillMethod.SEQUENCE.ordinal());
        }
        else if (_current_generator instanceof ListDataGenerator)
        {
            selected_panel = _list_panel;
            _method_chooser.select(FillMethod.LIST.ordinal());
        }
        
        _method_area_layout.topControl = selected_panel;
        _current_fill_panel = selected_panel;
        
        _generate = new Button(west_area, SWT.PUSH);
        _generate.setLayoutData(BorderLayout.SOUTH);
        _generate.setText(TextFactory.getText("DatasetFillDialog.generate"));
        _generate.addSelectionListener(this);
        // Stays disabled until validate() below finds no error.
        _generate.setEnabled(false);
        
        Composite center_area = new Composite(body, SWT.NONE);
        center_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        BorderLayout center_layout = new BorderLayout(5, 5);
        center_area.setLayout(center_layout);
        
        Label name_b = new Label(center_area, SWT.NONE);
        name_b.setLayoutData(BorderLayout.NORTH);
        name_b.setText(TextFactory.getText("Values:"));
        
        _table = new Table(center_area, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
        _table.setLayoutData(BorderLayout.CENTER);
        _table.setSize(100, 250);
        // The table is virtual: SWT asks for rows only up to the item count, which is set to the
        // size of _values once a generation finishes, so event.index is always inside the list.
        _table.addListener(SWT.SetData, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                TableItem item = (TableItem)event.item;
                item.setText(0, _values.get(event.index));
                return;
            }
        });
        
        _warningLabel = new Label(body, SWT.NONE);
        _warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        _warningLabel.setForeground(ColorCache.RED);
        
        // Runs last because it reads the current panel and quantity and writes to both
        // _warningLabel and _generate, which must already exist.
        validate();
        
        return body;
    }
    
    @Override
    protected void cancelPressed()
    {
        // Stops the worker and marks its result as unwanted before the dialog closes, so a late
        // result is not applied to disposed widgets.
        doCancelGeneration();
        super.cancelPressed();
        return;
    }
    
    @Override
    protected void okPressed()
    {
        // Interrupts any job still running; OK is only enabled after a job has published its
        // result, so _values already holds the final list.
        _generation_executor.shutdownNow();
        
        // With no generated values the dataset and its stored generator are left unchanged.
        if (!_values.isEmpty())
        {
            _dataset.setValues(_field_index, _values);
            if (null != _editor)
            {
                _editor.refresh();
            }
            // Saves the generator from the last generation so the next opening of the dialog
            // preselects the same method and settings.
            _dataset.setDataGenerator(_field_index, _current_generator);
        }
        
        super.okPressed();
        return;
    }
    
    @Override
    protected Control createButtonBar(Composite parent)
    {
        Control result = super.createButtonBar(parent);
        
        //  The OK button should be disabled until generation is done.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        
        return result;
    }
    
    public DataSet getDataset()
    {
        return _dataset;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        if (e.widget == _generate)
        {
            // Any earlier job is cancelled first so that only the newest result can reach the
            // table.
            doCancelGeneration();
            doGeneration();
        }
        if (e.widget == _method_chooser)
        {
            // Safe to index values() directly because combo indices follow enum order.
            switch (FillMethod.values()[_method_chooser.getSelectionIndex()])
            {
                case RANDOM:
                    _quantity.setText(Integer.toString(_dataset.getNumberRows()));
                    _quantity.setEnabled(true);
                    
                    _current_fill_panel = _random_panel;
                    break;
                    
                case SEQUENCE:
                    // Sequences ignore the quantity box: clearing it makes doGeneration pass 0 and
                    // validateQuantity skips this panel.
                    _quantity.setText("");
                    _quantity.setEnabled(false);
                    
                    _current_fill_panel = _sequence_panel;
                    break;
                    
                case LIST:
                    _quantity.setText(Integer.toString(_dataset.getNumberRows()));
                    _quantity.setEnabled(true);
                    
                    _current_fill_panel = _list_panel;
                    break;
                    
                default:
                    break;
            }
            _method_area_layout.topControl = _current_fill_panel;
            // Lays the stack out again so the newly chosen panel becomes visible.
            _method_area.layout(true);
            validate();
        }
        
        return;
    }
    
    public void doGeneration()
    {
        if (null != validateQuantity())
        {
            return;
        }
        
        // An empty quantity only happens for the sequence method, which validateQuantity passes
        // unchecked; the quantity is then 0.
        final int quantity = (_quantity.getText().length() > 0)
            ? Integer.parseInt(_quantity.getText())
            : 0;
        
        // Stored in the field so that okPressed saves the generator that produced the values
        // shown.
        _current_generator = _current_fill_panel.getGenerator();
        
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        
        _values     = new ArrayList<String>();
        _table.setItemCount(0);
        
        // True means this job's result is still wanted; doCancelGeneration sets it to false.
        _emergency_break = new AtomicBoolean(true);
        // A local copy is captured because _emergency_break is replaced by the next Generate,
        // while this job must keep checking its own flag.
        final AtomicBoolean job_break = _emergency_break;
        
        _generation_in_progress = _generation_executor.submit(new Callable<List<String>>()
        {
            @Override
            public List<String> call() throws Exception
            {
                // Runs on the executor thread; the flag is passed so the generator receives this
                // job's cancellation state.
                final List<String> result = _current_generator.generate(quantity, job_break);
                
                
                // Widget access must happen on the UI thread, so publishing is done through
                // syncExec.
                _table.getDisplay().syncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A cancelled or superseded job returns here, leaving the table and OK
                        // button as cancel set them.
                        if (!job_break.get())
                        {
                            return;
                        }
                        _values = result;
                        // The checks allow for the button bar or table having been disposed while
                        // the job was running.
                        if (getButton(IDialogConstants.OK_ID) != null)
                        {
                            getButton(IDialogConstants.OK_ID).setEnabled(true);
                        }
                        if (!_table.isDisposed())
                        {
                            _table.setItemCount(_values.size());
                        }
                    }
                });
                
                return result;
            }
        });
    }
    
    /**
     * Stops the current generation job, and marks the data as having been
     * canceled.
     */
    private void doCancelGeneration()
    {
        if (_generation_in_progress != null)
        {
            // cancel(true) interrupts the worker if it is still running; the flag below also
            // covers a job that already finished generating but has not yet published.
            _generation_in_progress.cancel(true);
        }
        
        if (_emergency_break != null)
        {
            _emergency_break.set(false);
        }
        
        _values = new ArrayList<String>();
        // Clearing both the list and the item count keeps the virtual table from asking for rows
        // that no longer exist.
        _table.setItemCount(0);
        
        _generation_in_progress = null;
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        
        return;
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
        return;
    }

    public void keyPressed(KeyEvent e)
    {
        return;
    }
    
    public void keyReleased(KeyEvent e)
    {
        // Revalidates on every key release so the warning and Generate button track the quantity
        // as it is typed.
        validate();
        return;
    }
    
    private void validate()
    {
        // A panel error takes priority; the quantity is checked only when the panel itself is
        // valid.
        String error = _current_fill_panel.validate();
        if (null != error)
        {
            showValidationError(error);
            return;
        }
        
        error = validateQuantity();
        showValidationError(error);
        
        return;
    }
    
    /**
     * Checks only the quantity. It runs whenever a panel reports success.
     */
    private void validateFields()
    {
        String error = validateQuantity();
        showValidationError(error);
        return;
    }
    
    private void showValidationError(String message)
    {
        // A null message means everything is valid: the warning is cleared and Generate is
        // enabled; any message disables Generate.
        if (null == message)
        {
            _warningLabel.setText("");
            _generate.setEnabled(true);
        }
        else
        {
            _warningLabel.setText(message);
            _generate.setEnabled(false);
        }
    }
    
    private String validateQuantity()
    {
        String result = null;
        
        // The sequence panel decides its own length, so the quantity box is disabled and not
        // checked.
        if (_current_fill_panel == _sequence_panel)
        {
            //  We don't validate the quantity for sequences 
            return null;
        }
        
        String txt = _quantity.getText();
        // Examples: an empty box gives the enter-quantity message, "0" gives the minimum message,
        // "150000" gives the maximum message with 100000 as its argument, and "500" gives null.
        if (txt.length() <= 0)
        {
            result = TextFactory.getText("DatasetFillDialog.enter_quantity");
        }
        else
        {
            int value = Integer.parseInt(txt);
            if (value < 1)
            {
                result = TextFactory.getText("DatasetFillDialog.quantity_min");
            }
            else if (value > MAX_NUM_VALUES)
            {
                result = TextFactory.getText("DatasetFillDialog.quantity_max", MAX_NUM_VALUES);
            }
        }
        
        return result;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //  ValidationListener interface methods
    
    public void validationFailed(Object source, String message)
    {
        // A panel's own error is shown directly and disables Generate.
        showValidationError(message);
        return;
    }
    
    public void validationSucceeded()
    {
        // The panel has just reported itself valid, so only the quantity is rechecked.
        validateFields();
        return;
    }
    
    public List<String> getFilledValues()
    {
        // Returns the list currently held: empty before any generation or after a cancel,
        // otherwise the last published result.
        return _values;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //  Instance fields
    
    private DataSet             _dataset     = null;
    private DatasetEditor       _editor      = null;

    private Label               _warningLabel;
    private Button              _generate;
    
    private Table               _table;
    private ValidatedText       _quantity;
    
    private int                 _field_index;
    
    /**
     * Read by the table's SetData listener; each generation or cancel replaces the reference
     * instead of modifying the list.
     */
    private List<String>        _values;

    private Combo               _method_chooser;
    public  Composite           _method_area;
    private StackLayout         _method_area_layout;

    
    //  Panels that control how each method works.  When the user selects
    //  a particular method, the appropriate panel is shown on top of
    //  _method_area and becomes _current_fill_panel.
    private FillMethodPanel     _current_fill_panel;
    /**
     * Starts as the column's stored generator (or the default) and is replaced by the panel's
     * generator on each Generate.
     */
    private DataGenerator       _current_generator;
    private RandomFillPanel     _random_panel;
    private SequenceFillPanel   _sequence_panel;
    private ListFillPanel       _list_panel;
    
    /**
     * A single thread runs queued jobs one at a time in the order they were submitted.
     */
    private ExecutorService _generation_executor = Executors.newSingleThreadExecutor();
    private Future<List<String>> _generation_in_progress = null;
    /**
     * The flag belonging to the newest job; null until the first Generate.
     */
    private AtomicBoolean        _emergency_break        = null;
    
    //  Class fields
    
    private static final int MAX_NUM_VALUES = 100000;
    
    //  Nested classes
    
    private static enum FillMethod
    {
        /**
         * Declared first, so select(0) in createDialogArea picks the sequence method.
         */
        SEQUENCE,
        RANDOM,
        LIST;
        
        /**
         * Returns the localized label shown in the combo for this method.
         */
        public String getHumanReadableName()
        {
            String result = "";
            
            switch(this)
            {
                case RANDOM:
                    result = TextFactory.getText("random");
                    break;
                case SEQUENCE:
                    result = TextFactory.getText("sequence");
                    break;
                case LIST:
                    result = TextFactory.getText("list");
                    break;
                // Every constant is handled above, so this branch is only reached if a constant is
                // added without a label.
                default:
                    throw new IllegalStateException("Unreachable code.");
            }
            
            return result;
        }
    }
}
