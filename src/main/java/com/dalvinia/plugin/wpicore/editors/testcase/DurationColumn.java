/*
 * Supplies a viewer column showing each row's elapsed duration as a Long of milliseconds, read
 * from HTTP transactions, timeable items, pending transactions, or URL match groups. Its label
 * provider adds a goal-failure icon and builds tooltips from the facade's goal failures or a
 * testcase time breakdown, then a predicted-or-actual note. While a row is still active, each cell
 * update schedules a one-shot display timer. The timer batches every active element seen in the
 * meantime into a single label-change event, so running durations keep repainting until they
 * finish.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.Timeable;
import com.webperfcenter.util.iTimeable;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.swt.WPImageCache;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class DurationColumn extends PropertyColumn<Long>
{
	public static final String PROPERTY_DURATION = "Duration";
	
	public DurationColumn(TestcaseElementFacade tef)
	{
		super(TextFactory.getText("Duration"),Long.class,PROPERTY_DURATION);
		_element_facade = tef;
		_layout_data = new ColumnWeightData( 1, 75 );
		_formatter = new DurationFormat2(0);
	}
	/**
	 * Type checks run in this order, so an object matching several types takes the first matching
	 * branch; unknown types yield null and an empty cell.
	 */
	@Override
	protected Long getProperty(Object element) throws MultipleValuePropertyException
	{
		if( element instanceof HttpTransaction )
		{
			return ((HttpTransaction)element).getMetrics().getDuration();
		}
		if( element instanceof iTimeable )
		{
			return ((iTimeable)element).getDuration();
		}
		if( element instanceof UrlMatchGroup )
		{
			// A group defers to the base-class helper applied to its exact matches rather than
			// summing them.
			return selectPropertyFromElements(((UrlMatchGroup)element).getExactMatches());
		}
		if( element instanceof PendingTransactionElement )
		{
			return ((PendingTransactionElement) element).getDurationMs();
		}
		return null;
	}
	  
	@Override
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
    {
		return new PropertyColumn<Long>.PropertyCellLabelProvider() {
			@Override
			protected Image getImage(Object element,Long property)
			{
				Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
		        if( failures != null && !failures.isEmpty() )
				{
					return WPImageCache.getInstance().getImage( "goalfail.gif" );
				}
 
				return null;
			}
			// Sums page durations and page think-time delays and shows each as a share of the
			// testcase total; e.g. total 10000 ms, pages 6000, think 3000 gives 60% and 30%, and
			// the percent formatter does the times-100 scaling.
			private String getTestcaseToolTip(HTTPTestCase testcase)
			{
				long tc_total_duration = testcase.getDuration();
				long total_wp_duration = 0;
				long total_think_time = 0;
				for(WebPage page : testcase.getWebPages())
				{
					total_wp_duration += page.getDuration();
					total_think_time += page.getTimeDelay();
				}
				
				NumberFormat percent_formatter = NumberFormat.getPercentInstance(); 
				String result =  TextFactory.getText("DurationColumn.testcase_detail",
					DateUtil.toDurationString(total_wp_duration,0),
					percent_formatter.format((float)total_wp_duration/tc_total_duration),
					DateUtil.toDurationString(total_think_time,0),
					percent_formatter.format((float)total_think_time/tc_total_duration),
					DateUtil.toDurationString(tc_total_duration,0)
					);	
				return result;
			}
			
			// Testcases get the time breakdown in place of failure text; the predicted/actual note
			// is appended after a blank line only when something already precedes it.
			@Override
			public String getToolTipText(Object element)
	        {
				StringBuilder result = new StringBuilder();
				if( element instanceof HTTPTestCase )
				{
					result.append(getTestcaseToolTip((HTTPTestCase)element));
				}
				else
				{
					String failure = getToolTipFailureText(element);
					if( failure != null )
					{
						result.append(failure);
					}
				}
				
				String estimate_or_actual = getToolTipEstimateOrActualText(element); 
				if( estimate_or_actual != null )
				{
					if( result.length() > 0 )
					{
						result.append("\n\n");
					}
					result.append(estimate_or_actual);
				}
				return result.toString();
			}
			// Timeable is tested before HttpTransaction; a predicted value reports its baseline
			// duration in milliseconds, and other types get no note (null).
			private String getToolTipEstimateOrActualText(Object element)
			{
				String result = null;
				if( element instanceof Timeable  )
				{
					if( ((Timeable)element).durationIsPredicted() )
					{
						result = TextFactory.getText("DurationColumn.data_point_is_predicted",DateUtil.toDurationString(((Timeable)element).getBaselineDuration(TimeUnit.MILLISECONDS),0) );
					}
					else
					{
						result = TextFactory.getText("DurationColumn.data_point_is_actual");
					}
				}
				else if( element instanceof HttpTransaction  )
				{
					result = TextFactory.getText("DurationColumn.data_point_is_actual");
				}
				return result;
			}
			// Joins failure descriptions with newlines, e.g. A, B, C gives "A\nB\nC"; the builder
			// is only created at the second failure, so a single failure returns its description
			// as is and an empty collection returns null.
			private String getToolTipFailureText(Object element)
			{
				Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
				if( failures == null )
				{
					return null;
				}

				String failure_message = null;
				StringBuilder compound_failure_message = null;
				for(PerformanceGoalFailure failure:failures)
				{
					if( failure_message == null )
					{
						failure_message = failure.getDescription();
						continue;
					}
					if( compound_failure_message == null )
					{
						compound_failure_message = new StringBuilder(failure_message);
					}
					compound_failure_message.append('\n');
					compound_failure_message.append(failure.getDescription());
				}
				if( compound_failure_message != null )
				{
					failure_message = compound_failure_message.toString();
				}
				return failure_message;
			}
			// The testcase icon takes precedence over the goal-failure icon.
			public Image getToolTipImage(Object element)
			{
				if( element instanceof HTTPTestCase )
				{
					return 	WPImageCache.getInstance().getImage("testcase.gif");
				}
				Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
		        if( failures != null && !failures.isEmpty() )
				{
					return WPImageCache.getInstance().getImage( "goalfail.gif" );
				}
				return super.getToolTipImage(element);
			}
			
			// Each refresh of an active cell re-enlists it, so the timer chain continues only as
			// long as the element reports itself active.
			@Override
			public void update(ViewerCell cell)
			{
				super.update(cell);
				Object element = cell.getElement();
				if( isActive(element) )
				{
					getUpdater(cell.getControl().getDisplay()).addElement( element );
				}
			}
			
			// Collects elements to repaint until the scheduled timer fires; one instance is shared
			// per label provider through _updater.
			class DelayedUpdater implements Runnable
			{
				public void addElement(Object obj)
				{
					_elements_to_update.add(obj);
				}
				public void run()
				{
					// Cleared before firing so that cells refreshed by this event enlist in a
					// fresh updater and timer, not in the set being drained.
					_updater = null;
					fireLabelProviderUpdate( _elements_to_update.toArray() );
				}
				
				private final Set<Object> _elements_to_update = new HashSet<>();
			}
			private boolean isActive(Object obj)
			{
				if( obj instanceof PendingTransactionElement )
				{
					return ((PendingTransactionElement)obj).isActive();
				}
				if( obj instanceof Timeable )
				{
					return ((Timeable)obj).isActive();
				}
				return false;
			}
			
			void fireLabelProviderUpdate(Object[] elements)
			{
				fireLabelProviderChanged(new LabelProviderChangedEvent(this,elements));
			}
			// Only the first active cell since the last firing starts a timer; later ones join the
			// pending batch, so at most one timer is outstanding.
			private DelayedUpdater getUpdater(Display display)
			{
				if( _updater == null )
				{
					_updater = new DelayedUpdater();
					display.timerExec(ACTIVE_ELEMENT_UPDATE_PERIOD_MS, _updater);
				}
				return _updater;
			}
			DelayedUpdater _updater=null;
        };
    }
	
	/**
	 * Delay between an active cell's update and its batched repaint.
	 */
	static final int ACTIVE_ELEMENT_UPDATE_PERIOD_MS=150;
	protected final TestcaseElementFacade _element_facade;
}
