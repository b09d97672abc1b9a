/*
 * A thin wrapper around an inline datasource editor limited to real-browser entries; callers place
 * its control, set a datasource to show and read back the edited one.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edits a value for a browser step: plain text, or any other datasource a real browser replay
 * can read.
 */
public class TextPlusOtherDatasourceEditor
{
    public TextPlusOtherDatasourceEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        // Entries are filtered by the CONTEXTLESS and REAL_BROWSER attributes; the condition
        // editors build their datasource context with the same filter and the same arguments.
        _editor = new InlineDatasourceEditor<RealBrowser>(parent, new DatasourceEditorInitializationContext(repo, testcase,
            DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
    }

    public Control getControl()
    {
        return _editor.getControl();
    }

    public void setDatasource(DataSource<RealBrowser> source)
    {
        _editor.setDataSource(source);
    }

    /**
     * Returns the editor's current datasource, which can differ from the one last set once the
     * user has edited it.
     */
    public DataSource<RealBrowser> getSource()
    {
        return _editor.getDataSource();
    }

    private final InlineDatasourceEditor<RealBrowser> _editor;
}
