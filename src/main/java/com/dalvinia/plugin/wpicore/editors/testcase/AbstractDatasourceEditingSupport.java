package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * Base implementation for editing support instances that modify datasources in a TestcaseEditorPane column.
 */
abstract class AbstractDatasourceEditingSupport extends WPCellEditingSupport {

    /**
     * Creates a new editing support instance.
     *
     * @param viewer the viewer whose edit support is installed
     * @param column the column which will have edit support
     * @param tceditor the editor for the test case of the datasources being edited
     */
    public AbstractDatasourceEditingSupport( ColumnViewer viewer, Item column, TestcaseEditorPane tceditor ) {
        super( viewer, column, tceditor.getCellEditorActionHandler() );
        _testcase_editor = tceditor;
    }

    /**
     * {@inheritDoc WPCellEditingSupport#getCellEditor(Object)}
     * <p>
     * Returns an instance of a field editor.
     */
    @Override
    protected CellEditor getCellEditor2( Object element ) {
        // The cell editor is created on first use and then reused, so every row in this column
        // shares one DatasourceCellEditor bound to the viewer's control.
        if( _datasource_editor == null ) {
            _datasource_editor =
                new DatasourceCellEditor( (Composite)getViewer().getControl(), _testcase_editor );
        }
        return _datasource_editor;
    }

    /**
     * Returns true unless the editor is read-only or the element has no fields that would be displayed in the field
     * editor.
     */
    @Override
    protected boolean canEdit( Object element ) {
        // The read-only check comes first, so getFields is never consulted for a read-only test
        // case.
        if( _testcase_editor.getTestcaseSelection().isReadOnly() ) {
            return false;
        }
        Collection<? extends FieldFacade> fields = getFields( element );
        // A null collection and an empty one both disable editing, which matches the getFields
        // contract that null means there is nothing to edit.
        return fields != null && !fields.isEmpty();
    }


    /**
     * Returns the collection of fields that will be associated with the given element when it is edited.
     * <p>
     * The returned collection can be null if there are no fields that will be edited.
     *
     * @param element the object being prepared for editing
     * @return a collection of fields associated with the given element, possibly null
     */
    protected abstract Collection<? extends FieldFacade> getFields( Object element );


    /**
     * Returns the collection of fields on the given element as an array of FieldFacades, or null if the element has
     * no collection of fields.
     */
    @Override
    protected Object getValue( Object element ) {
        Collection<? extends FieldFacade> fields = getFields( element );
        if( fields == null ) {
            return null;
        }
        // The array is pre-sized, so toArray fills it directly. An empty collection yields a
        // zero-length array, not null.
        return fields.toArray( new FieldFacade[fields.size()] );
    }

    /**
     * No support for setting values within this class. The editor chosen in getCellEditor(Object) does that work.
     */
    @Override
    protected void setValue( Object element, Object value ) {

    }


    /**
     * The custom editor used to create and manage the field editing dialog that is launched for the table column being
     * edited.
     */
    private DatasourceCellEditor _datasource_editor;

    /**
     * The editor for the test case that is holding the data displayed in the table.
     */
    protected final TestcaseEditorPane _testcase_editor;
}
