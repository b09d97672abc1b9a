/*
 * Bundles the settings that every editor of one session reads through public final fields; for
 * example, _read_only decides whether text fields accept typing. The second constructor copies all
 * settings from another context and adds a tree viewer, so the original context keeps its null
 * viewer.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

/**
 * What every datasource editor of one editing session shares: the repository and test case being
 * edited, the editor entries offered, whether editing is allowed and the tree viewer, if any, that
 * shows the sources being edited.
 */
public class DatasourceEditorInitializationContext {

	/**
	 * @param factory the editor entries offered; null offers the contextless ones
	 */
	public DatasourceEditorInitializationContext(Repository repository, ITestcase testcase,
			DataSourceEditorEntry.Factory factory, boolean read_only) {
		_repository = repository;
		_testcase = testcase;
		_factory = factory;
		_read_only = read_only;
		_tree_viewer = null;
	}

	/**
	 * Copies the given context, with editors showing their sources in the given tree viewer.
	 */
	public DatasourceEditorInitializationContext(DatasourceEditorInitializationContext context,
			DatasourceTreeViewer tree_viewer) {
		_repository = context._repository;
		_testcase = context._testcase;
		_factory = context._factory;
		_read_only = context._read_only;
		// The copy shares the same repository, test case and factory objects rather than copies of
		// them.
		_tree_viewer = tree_viewer;
	}

	public final Repository _repository;
	public final ITestcase _testcase;
	public final DataSourceEditorEntry.Factory _factory;
	public final boolean _read_only;
	public final DatasourceTreeViewer _tree_viewer;
}
