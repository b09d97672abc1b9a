package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the datasources of the edited fields and changes them through an undoable operation when
 * activated.
 */
class DatasourceCellEditor extends AutoActivatingDialogCellEditor
{
    private final TestcaseEditorPane _editor;

    public DatasourceCellEditor(Composite parent, TestcaseEditorPane editor)
    {
        super(parent);
        _editor = editor;
    }
    
    /**
     * Extract the set of datasource names from the FieldFacades
     * and display that.
     */
    @Override
    protected void updateContents(Object value) 
    {
        Object displayvalue = null;
        
        if (value != null) {
            // The value must be a FieldFacade array, which is the same type openDialogBox()
            // returns.
            FieldFacade[] fieldfacades = (FieldFacade[])value;
            
            // A set lists a source shared by several fields only once. HashSet gives no fixed
            // display order.
            Set<DataSource> sources = new HashSet<DataSource>();
            
            for (FieldFacade ff : fieldfacades) {
                sources.add(ff.getCurrentSource(true));
            }
            
            displayvalue = StringUtils.writeWithSeparator(sources, ", ");
        }
        // A null value is passed on as a null display value.
        super.updateContents(displayvalue);
}

    /**
     * Runs the operation to change the datasources of the edited fields.
     * 
     * @param cellEditorWindow the cell editor's control
     * @return the edited values if the operation succeeded, else null
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        FieldFacade[] values = (FieldFacade[])getValue();
        
        IStatus result = _editor.getOperationHelper().
                            runOperation(new ChangeDatasourceOperation(_editor, values));
        
        // Returning null tells the cell editor that no new value was produced.
        if (!result.isOK())
            return null;
        // The same array is returned. The operation has already applied the change to the fields.
        return values;
    }
}
