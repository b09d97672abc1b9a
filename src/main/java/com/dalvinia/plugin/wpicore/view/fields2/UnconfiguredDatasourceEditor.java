/*
 * Supplies an empty SWT panel as the editor for selections where nothing is configured, registered
 * through an entry tagged with the UNCONFIGURED attribute. The entry accepts a selection that is
 * empty or holds only null sources. The editor reads and produces nothing: setSource ignores the
 * selection, getSource returns null and isValid returns null.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UnconfiguredDatasourceEditor extends DatasourceEditor
    {
    /**
     * Creates a new editor.
     *
     * @param context an information object that describes the initial state of the widget
     * @param parent the parent composite
     */
    public UnconfiguredDatasourceEditor(DatasourceEditorInitializationContext context,
                                        Composite parent)
        {
        super(context,
              parent);
        // The composite gets no children; it only gives the editor a control to show while there
        // is nothing to edit.
        _control = new Composite(parent,
                                 SWT.NONE);
        _control.setLayout(new RowLayout(SWT.VERTICAL));
        }

    public static DataSourceEditorEntry createUnconfiguredEntry()
        {
        return new DataSourceEditorEntry(DataSource.class,
                                         UnconfiguredDatasourceEditor.class,
                                         TextFactory.getText("Nothing"),
                                         DataSourceEditorEntry.Attribute.UNCONFIGURED)
            {
            @Override
            public boolean canEdit(DatasourceEditorSelectionContext selection)
                {
                Collection<? extends DataSource> sources = selection.getSources();
                if (sources.isEmpty())
                    return true;
                // Any non-null source rules this editor out. A selection of two null sources
                // passes the loop and returns true, the same as an empty selection.
                for (DataSource ds : sources)
                    if (ds != null)
                        return false;
                return true;
                }
            };
        }

    @Override
    public void setSource(DatasourceEditorSelectionContext context)
        {
        // There are no sources to handle.
        }

    @Override
    public DataSource getSource()
        {
        return null;
        }

    @Override
    public Control getControl()
        {
        return _control;
        }

    @Override
    protected String isValid()
        {
        return null;
        }

    private final Composite _control;
    }
