/*
 * Wraps another factory: the viewers it builds combine a list of test cases with the sub factory's
 * viewer. Name, image and id are copied from the sub factory. Column calls and the default column
 * are passed on to it, so this factory keeps no columns of its own.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

/**
 * Factory for {@link TestcaseListUrlViewer}s: the viewer of the given sub factory, topped by the
 * list of input test cases. Columns belong to the sub factory, so its viewer is built with them.
 */
public class TestcaseListUrlViewerFactory<F extends UrlViewerFactory> extends UrlViewerFactory
{
	public TestcaseListUrlViewerFactory(F subfactory)
	{
		// Reads the sub factory's image field directly, so both factories show the same icon.
		super(subfactory.getName(), subfactory._image_name, subfactory.getId());
		_sub_factory = subfactory;
	}

	public F getSubFactory() { return _sub_factory; }

	@Override
	protected UrlViewer constructViewer(Composite parent, int style)
	{
		// The sub factory goes to the viewer, which builds the inner viewer from it.
		return new TestcaseListUrlViewer(parent, style, _sub_factory);
	}

	@Override
	public void addColumn(ColumnConfig column, boolean initial_visiblity)
	{
		// Columns added here land in the sub factory, whose viewer then shows them.
		_sub_factory.addColumn(column, initial_visiblity);
	}

	@Override
	public void setColumnVisible(ColumnConfig column, boolean visible)
	{
		_sub_factory.setColumnVisible(column, visible);
	}

	@Override
	public ColumnConfig getDefaultColumn()
	{
		// Always the sub factory's default, so the null below is never used as the default.
		return _sub_factory.getDefaultColumn();
	}

	/** None of its own: the sub factory supplies the default column */
	@Override
	protected ColumnConfig createDefaultColumn()
	{
		return null;
	}

	private final F _sub_factory;
}
