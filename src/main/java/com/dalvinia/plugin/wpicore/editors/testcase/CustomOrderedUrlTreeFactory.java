/*
 * Specializes the ordered URL tree factory for one testcase editor pane. Every viewer it builds
 * gets drag-and-drop wired to that pane, and its default column is a title column bound to the
 * same pane.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.editors.testcase.transfer.DragAndDropManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

/**
 * The testcase editor's recorded-order tree: its title column renames inline, and pages and
 * transactions can be dragged within the testcase and dropped in from outside.
 */
class CustomOrderedUrlTreeFactory extends OrderedUrlTreeFactory
{
	CustomOrderedUrlTreeFactory(TestcaseEditorPane editor)
	{
		_editor = editor;
	}

	@Override
	protected OrderedUrlTree constructViewer(Composite parent, int style)
	{
		OrderedUrlTree viewer = super.constructViewer(parent, style);
		// The manager is activated only after the superclass has fully built the viewer, so it
		// attaches to a complete tree.
		new DragAndDropManager(_editor).activate(viewer);
		return viewer;
	}

	@Override
	protected ColumnConfig createDefaultColumn()
	{
		return new CustomTestcaseElementTitleColumn(_editor);
	}

	/**
	 * Set once at construction and shared by the drag-and-drop manager and the title column.
	 */
	private final TestcaseEditorPane _editor;
}
