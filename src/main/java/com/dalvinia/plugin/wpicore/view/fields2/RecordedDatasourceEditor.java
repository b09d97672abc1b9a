/*
 * Builds a small SWT panel with one check box for marking the selected data sources as user
 * configured. The panel is registered through an editor entry that accepts a selection only when
 * it is made up entirely of recorded data sources. The entry's canEdit decides whether this editor
 * applies to a selection. After that, setSource clears the check box for each new selection, and
 * callers read the box through isForceUserConfiguredSet. Clicks on the box are routed to a
 * DataSourceChangedByWidgetListener.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A simple data source editor for data sources that were recorded. It also offers
 * an option to mark the data source as user configured.
 */
public class RecordedDatasourceEditor extends DatasourceEditor
    {
    public RecordedDatasourceEditor(DatasourceEditorInitializationContext context,
                                    Composite parent)
        {
        super(context,
              parent);

        _control = new Composite(parent,
                                 SWT.NONE);
        _control.setLayout(new RowLayout(SWT.VERTICAL));

        // The check box is the panel's only widget. Its state comes back through
        // isForceUserConfiguredSet, not through getSource.
        _mark_configured = new Button(_control,
                                      SWT.CHECK);
        _mark_configured.setText(TextFactory.getText("RecordedDatasourceEditor.forceUserConfigured"));

        _mark_configured.addListener(SWT.Selection,
                                     new DataSourceChangedByWidgetListener());
        }

    @Override
    public void setSource(DatasourceEditorSelectionContext context)
        {
        // Each new selection starts with the option cleared.
        _mark_configured.setSelection(false);
        }

    @Override
    public DataSource getSource()
        {
        return null;
        }

    @Override
    public String isValid()
        {
        return null;
        }

    /**
     * Reads the state straight from the widget, so it reflects the user's last click or the reset
     * done in setSource.
     */
    public boolean isForceUserConfiguredSet()
        {
        return _mark_configured.getSelection();
        }

    @Override
    public Control getControl()
        {
        return _control;
        }

    public static DataSourceEditorEntry createRecordedEntry()
        {
        return new DataSourceEditorEntry(DataSource.class,
                                         RecordedDatasourceEditor.class,
                                         TextFactory.getText("Recorded"))
            {
            @Override
            public boolean canEdit(DatasourceEditorSelectionContext selection)
                {
                // Returns true only when the selection is non-empty and every source is non-null
                // with Recorded as its initial author. For example, two recorded sources plus one
                // null source return false when the loop reaches the null one. An empty selection
                // returns false at once.
                Collection<? extends DataSource> sources = selection.getSources();
                if (sources.isEmpty())
                    return false;
                for (DataSource source : sources)
                    {
                    if (source != null
                        && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(source)))
                        continue;
                    return false;
                    }
                return true;
                }
            };
        }
    private final Composite _control;

    private final Button _mark_configured;
    }
