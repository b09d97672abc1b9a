/*
 * Supplies an editable viewer column showing each row's duration goal for transactions and web
 * pages, falling back to the visible testcase's defaults when a row has no goal of its own. Labels
 * show an empty cell for no goal, "None" for a no-op goal, and otherwise the maximum duration.
 * Sorting puts no-op or absent goals after real ones in ascending order. Goals inherited from
 * testcase defaults are drawn in dark gray, and edits go through DurationGoalCellEditingSupport
 * bound to the editor pane.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.DurationGoalCellEditingSupport;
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

public class DurationGoalColumn extends TreePathPropertyColumn<DurationGoal>
{
	public DurationGoalColumn(TestcaseElementFacade element_facade,TestcaseEditorPane editor)
	{
		super(TextFactory.getText("Dur_Goal"),DurationGoal.class,PROPERTY_DURATION_GOAL);
		_element_facade = element_facade;
		_style = SWT.RIGHT;
		_layout_data = new ColumnWeightData( 1, 60 );
		_editor = editor;
		setHelpContextId("com.dalvinia.analyzer.help.performance_goal");
	}
	private final TestcaseEditorPane _editor;
	@Override
	protected String getStringValue(DurationGoal property)
	{
		return getLabel(property);
	}
	/**
	 * Null means no applicable goal and shows blank, whereas a no-op goal shows the "None" text.
	 */
	public static String getLabel(DurationGoal property)
	{
		if( property == null )
		{
			return "";
		}
		if( isNoGoal(property) )
	    {
	    	return TextFactory.getText("None");
	    }
	    return DateUtil.toDurationString(property.getMaxDuration(),2);
	}
	/**
	 * The Sorter receives the descending comparator first and the ascending one second; reversing
	 * the order also moves no-goal rows to the front.
	 */
	@Override
	protected ColumnConfig.Sorter createSorter()
	{
		Comparator<DurationGoal> ascending = new DurationGoalComparator();
		Comparator<DurationGoal> descending = Collections.reverseOrder(ascending);
	    ViewerComparator vascending = createPropertyComparator(ascending);
        ViewerComparator vdescending = createPropertyComparator(descending);
        return new ColumnConfig.Sorter(vdescending,vascending);
	}
	/**
	 * Real goals compare by the difference of their maximum durations, e.g. 2000 vs 5000 returns
	 * -3000 so 2000 sorts first; any no-goal, including null, ranks after every real goal, and two
	 * no-goals are equal.
	 */
	static class DurationGoalComparator implements Comparator<DurationGoal>
	{
		public int compare(DurationGoal o1,DurationGoal o2)
		{
			if( o1 == o2 )
			{
				return 0;
			}
			boolean ng1 = isNoGoal(o1);
			boolean ng2 = isNoGoal(o2);
			if( ng1 )
			{
				if( ng2 )
				{
					return 0;
				}
				return 1;
			}
			if( ng2 )
			{
				return -1;
			}
			return o1.getMaxDuration() - o2.getMaxDuration();
		}	
	}
	
	@Override
	protected EditingSupport createEditingSupport(ColumnViewer viewer,Item column_widget)
	{
	    return new DurationGoalCellEditingSupport(viewer,column_widget,_editor);
	}
	static boolean isNoGoal(DurationGoal goal)
	{
		return goal == null || goal.isNoOp(); 
	}
	/**
	 * A transaction shows a goal only when its parent in the tree path is a WebPage; transactions
	 * placed elsewhere get null.
	 */
	@Override
	protected DurationGoal getProperty(TreePath parentpath,Object element)
	throws MultipleValuePropertyException
	{
		if( element instanceof HttpTransaction && !( parentpath.getLastSegment() instanceof WebPage) )
		{
			return null;
		}
		return getProperty(element);		
	}
	@Override
	protected DurationGoal getProperty(Object element)
	throws MultipleValuePropertyException
	{
		if( element instanceof HttpTransaction )
		{
			TransactionDurationGoal goal = ((HttpTransaction)element).getDurationGoal();
			if( goal == null )
			{
				// The testcase default applies when the transaction has no goal; a
				// NoTransactionDurationGoal default is turned into null so the cell stays blank
				// rather than showing "None".
				goal = _element_facade.getVisibleTestcase().getDefaultTransactionDurationGoal();
				if( goal instanceof NoTransactionDurationGoal )
				{
					goal = null;
				}
			}
			return goal;
		}
		if( element instanceof WebPage )
		{
			PageDurationGoal performanceGoal = ((WebPage)element).getPerformanceGoal();
			if(performanceGoal == null )
			{
				// Unlike transactions, the page default is returned unfiltered, so a no-op default
				// page goal is labelled "None".
				performanceGoal = _element_facade.getVisibleTestcase().getDefaultDurationGoal();
			}
			return (DurationGoal)performanceGoal;
		}
		if( element instanceof UrlMatchGroup )
		{
			return selectPropertyFromElements(((UrlMatchGroup)element).getExactMatches());
		}
		return null;
	}
	
	@Override
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
	{
		// A system color, owned by the display, so the provider does not dispose it.
		final Color default_goal_color = viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY ); 
		return new TreePathPropertyCellLabelProvider()
		{
			@Override
			protected Color getForegroundColor(Object element,DurationGoal property)
			{
				if( property == null )
				{
					return null;
				}
				HTTPTestCase testcase = _element_facade.getVisibleTestcase();
				// Compared by reference, so any goal that is the same object as a testcase default
				// is grayed, marking it as inherited.
				if( property == testcase.getDefaultDurationGoal()  || property == testcase.getDefaultTransactionDurationGoal() )
				{
					return default_goal_color;
				}
				return super.getForegroundColor(element,property);
			}
		};
	}
	public static final String PROPERTY_DURATION_GOAL = "DurationGoal";
	final TestcaseElementFacade _element_facade;
}
