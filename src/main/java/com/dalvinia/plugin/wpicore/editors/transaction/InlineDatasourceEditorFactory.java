/*
 * Builds InlineDatasourceEditors that share one initialization context, and bridges their
 * SWT.Modify events to the form framework's ChangeListener. On each event the listener gets a
 * constant modification wrapping the editor's current source, read again at that moment rather
 * than taken from the event.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Creates {@link InlineDatasourceEditor}s; each edit goes to the listener as a constant
 * modification holding the new source.
 */
public class InlineDatasourceEditorFactory<T> implements EditorFactory<DataSource<T>> {

	public InlineDatasourceEditorFactory(DatasourceEditorInitializationContext context) {
		_context = context;
	}

	/**
	 * Offers the datasources usable in a real browser test case.
	 */
	public static InlineDatasourceEditorFactory<RealBrowser> forRealBrowsers(Repository repo, ITestcase testcase) {
		// Editing is allowed (read_only is false), and the offered entries are those that
		// DataSourceEditorEntries selects by the CONTEXTLESS and REAL_BROWSER attributes.
		return new InlineDatasourceEditorFactory<RealBrowser>(new DatasourceEditorInitializationContext(repo, testcase,
				DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
						DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
	}

	@Override
	public Editor<DataSource<T>> createControl(Composite parent, final ChangeListener<Modification<DataSource<T>>> listener) {
		final InlineDatasourceEditor<T> editor = new InlineDatasourceEditor<T>(parent, _context);
		// With no listener the editor is still created and returned, but its edits reach nobody
		// outside the editor itself.
		if (listener != null) {
			editor.addEditListener(new Listener() {
				@Override
				public void handleEvent(Event event) {
					listener.changed(Modifications.constant(editor.getDataSource()));
				}
			});
		}
		return editor;
	}

	private final DatasourceEditorInitializationContext _context;
}
