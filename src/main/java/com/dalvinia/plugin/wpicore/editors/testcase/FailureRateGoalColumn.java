/*
 * Tree column that shows and edits the failure rate goal of pages and transactions in the test
 * case tree. Values come from getProperty: a transaction or page gives its own goal, and a URL
 * match group resolves over its exact matches. A transaction gets a value only when its parent
 * path ends in a WebPage. Labels are empty when there is no value, "None" for a no-op goal, and a
 * percentage otherwise. Sorting uses FailureRateGoalComparator, which puts no-goal entries after
 * real rates, and editing is handed to FailureRateGoalCellEditingSupport.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.FailureRateGoalCellEditingSupport;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.swt.TreePathPropertyColumn;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Item;

/**
 * Column to display/edit the failure rate goal of a page or transaction.
 */
public class FailureRateGoalColumn
extends TreePathPropertyColumn<FailureRateGoal>
{
	public FailureRateGoalColumn(TestcaseElementFacade element_facade, TestcaseEditorPane editor)
	{
		super(TextFactory.getText("Fail_Goal"), FailureRateGoal.class, PROPERTY_FAILURE_RATE_GOAL);
		_element_facade = element_facade;
		_style = SWT.RIGHT;
		// Weight 1, minimum width 60 pixels.
		_layout_data = new ColumnWeightData(1, 60);
		_editor = editor;
		setHelpContextId("com.dalvinia.analyzer.help.performance_goal");
	}

	@Override
	protected String getStringValue(FailureRateGoal property)
	{
		return getLabel(property);
	}

	/**
	 * Static, so code outside the column can produce the same label. Null gives an empty string, a
	 * null or no-op goal gives the "None" text, and otherwise the max rate is formatted as a
	 * fraction-to-percent value.
	 */
	public static String getLabel(FailureRateGoal property)
	{
		if( property == null )
			return "";

		if( isNoGoal(property) )
			return TextFactory.getText("None");
		return NumberUtil.formatFractionAsPercent(property.getMaxRate());
	}

	@Override
	protected ColumnConfig.Sorter createSorter()
	{
		Comparator<FailureRateGoal> ascending = new FailureRateGoalComparator();
		Comparator<FailureRateGoal> descending = Collections.reverseOrder(ascending);
		ViewerComparator vascending = createPropertyComparator(ascending);
		ViewerComparator vdescending = createPropertyComparator(descending);
		// The Sorter receives the descending comparator first and the ascending one second.
		return new ColumnConfig.Sorter(vdescending, vascending);
	}

	@Override
	protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget)
	{
		return new FailureRateGoalCellEditingSupport(viewer, column_widget, _editor);
	}

	static boolean isNoGoal(FailureRateGoal goal)
	{
		return (goal == null) || goal.isNoOp();
	}

	@Override
	protected FailureRateGoal getProperty(TreePath parentpath, Object element)
			throws PropertyColumn.MultipleValuePropertyException
	{
		// A transaction that is not directly under a page gets no value, so its cell is empty in
		// that position of the tree.
		if( (element instanceof HttpTransaction)
				&& !(parentpath.getLastSegment() instanceof WebPage) )
			return null;
		return getProperty(element);
	}

	@Override
	protected FailureRateGoal getProperty(Object element) throws PropertyColumn.MultipleValuePropertyException
	{
		if( element instanceof HttpTransaction )
		{
			FailureRateGoal goal = ((HttpTransaction)element).getFailureRateGoal();
			return goal;
		}

		if( element instanceof WebPage )
			return ((WebPage)element).getFailureRateGoal();
		if( element instanceof UrlMatchGroup )
			return selectPropertyFromElements(((UrlMatchGroup)element).getExactMatches());
		return null;
	}

	@Override
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
	{
		// The system colour is fetched once for each label provider and shared by every cell it
		// paints.
		final Color default_goal_color = viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		return new TreePathPropertyCellLabelProvider()
		{
			@Override
			protected Color getForegroundColor(Object element, FailureRateGoal property)
			{
				// Cells with any goal, including no-op goals, are drawn dark gray; empty cells
				// keep the default colour.
				if( property == null )
					return null;

				return default_goal_color;
			}
		};
	}

	/**
	 * Orders goals by max rate in ascending order, with null or no-op goals placed after every
	 * real rate and treated as equal to each other. For example, rates 0.1, None and 0.02 sort to
	 * 0.02, 0.1, None, and the reversed order puts None first.
	 */
	static class FailureRateGoalComparator
	implements Comparator<FailureRateGoal>
	{
		@Override
		public int compare(FailureRateGoal o1, FailureRateGoal o2)
		{
			// The identity check also covers the case where both goals are null.
			if( o1 == o2 )
				return 0;

			boolean ng1 = FailureRateGoalColumn.isNoGoal(o1);
			boolean ng2 = FailureRateGoalColumn.isNoGoal(o2);

			if( ng1 )
			{
				if( ng2 )
					return 0;
				else
					return 1;
			}

			if( ng2 )
				return -1;

			if( o1.getMaxRate() == o2.getMaxRate() )
				return 0;
			else if( o1.getMaxRate() < o2.getMaxRate() )
				return -1;
			return 1;
		}
	}

	final TestcaseElementFacade _element_facade;
	private final TestcaseEditorPane _editor;

	public static final String PROPERTY_FAILURE_RATE_GOAL = "FailGoal";
}
