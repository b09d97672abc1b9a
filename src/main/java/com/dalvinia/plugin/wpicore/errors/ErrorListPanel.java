/*
 * Shows the errors of the current selection in a titled, virtual table of ErrorItems with seven
 * columns, and forwards row selections to the parent view. showSelection sets the table input and
 * the title. For a results selection it also subscribes to the load test's summary metric set
 * while the test is still running. Each new sample then posts an update to the UI thread, which
 * refreshes the title and table when that sample carries errors. Subscriptions are dropped on
 * every new selection and when the viewer disposes its content provider.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.novocode.naf.swt.custom.FramedComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.EdgeSpaceLayout;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class ErrorListPanel
extends Composite
implements MetricSetListener
{
	public ErrorListPanel(Composite parent, ErrorView parent_view)
	{
		super(parent, SWT.NONE);

		_parent_view = parent_view;

		setLayout(new BorderLayout());

		Composite title_area = new Composite(this, SWT.NONE);
		title_area.setLayout(new EdgeSpaceLayout(3, 3, 3, 3));
		title_area.setLayoutData(BorderLayout.NORTH);

		_title = new Label(title_area, SWT.NONE);

		Composite table_area = new FramedComposite(this, 16);
		table_area.setLayoutData(BorderLayout.CENTER);
		table_area.setLayout(new FillLayout());
		// VIRTUAL lets the table create rows lazily, and FULL_SELECTION highlights the whole row.
		_table_viewer = new TableViewer(table_area, SWT.VIRTUAL|SWT.FULL_SELECTION);
		_table_viewer.setContentProvider(getContentProvider());
		ColumnViewerToolTipSupport.enableFor(_table_viewer);
		createTimeColumn(_table_viewer);
		createSeverityColumn(_table_viewer);
		createDescriptionColumn(_table_viewer);
		createLongDescriptionColumn(_table_viewer);
		createTitleColumn(_table_viewer);
		createURLColumn(_table_viewer);
		createEngineColumn(_table_viewer);
		_table_viewer.getTable().setHeaderVisible(true);
		// A plain Object matches neither selection type the provider understands, so the table
		// starts empty until showSelection supplies input.
		_table_viewer.setInput(new Object());
		_table_viewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent evt)
			{
				// An empty selection is forwarded as an empty StructuredSelection. Otherwise only
				// the first selected item counts, and its getSelection may return null.
				if (((IStructuredSelection) evt.getSelection()).isEmpty())
				{
					_parent_view.setSelectedError(new StructuredSelection());
				}
				else
				{
					_parent_view.setSelectedError(((ErrorItem)((IStructuredSelection)evt.getSelection()).getFirstElement()).getSelection());
				}
			}
		});

		_title.forceFocus();

		createContextMenu();
	}

	// Context menu and similar stuff

	public void createContextMenu()
	{
		Control ctrl = _table_viewer.getControl();
		ctrl.setMenu(_parent_view.getContextMenuWidget());
	}

	/**
	 * Each call returns a new provider. The one installed in the viewer unsubscribes from metrics
	 * when the viewer disposes it, so a disposed panel stops listening to live results.
	 */
	private ErrorItemProvider getContentProvider()
	{
		return new ErrorItemProvider()
		{
			@Override
			public void dispose()
			{
				super.dispose();
				unsubscribeFromMetrics();
			}
		};
	}

	private static TableViewerColumn createTimeColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Time"));
		result.getColumn().setWidth(150);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				// Rows without detailed page information are greyed; the same rule colors every
				// column except Severity.
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getToolTipText(Object element)
			{
				// Formats the absolute timestamp from getTimeStamp with the default locale's date
				// and time style.
				return DateFormat.getDateTimeInstance().format(((ErrorItem) element).getTimeStamp());
			}
			@Override
			public String getText(Object element)
			{
				// The relative milliseconds are split into hours, minutes, seconds and
				// milliseconds. For example, 3725042 ms gives s=3725, m=62, h=1, then m=2, s=5,
				// ms=42, shown as "1h 2m 5s 42ms (date)". The hours part is omitted when zero, and
				// a negative time shows nothing.
				if (((ErrorItem) element).getRelativeTime() >= 0)
				{
					long ms = ((ErrorItem) element).getRelativeTime();
					long s = ms / 1000;
					long m = s / 60;
					long h = m / 60;
					m %= 60;
					s %= 60;
					ms %= 1000;
					return (h > 0 ? h + "h " : "") + m + "m " + s + "s " + ms + "ms (" + getToolTipText(element) + ")";
				}
				else
				{
					return null;
				}
			}
		});
		return result;
	}
	private static TableViewerColumn createSeverityColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Severity"));
		result.getColumn().setWidth(75);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				ErrorItem.Severity severity = ((ErrorItem) element).getSeverity();
				return severity.toString();
			}

			@Override
			public Color getForeground(Object element)
			{
				// Validation errors are blue, severe (playback) errors are red, and minor or other
				// errors are grey.
				ErrorItem.Severity severity = ((ErrorItem) element).getSeverity();
				if (severity == ErrorItem.Severity.VALIDATION)
				{
					return ColorCache.GOUCH_BLUE;
				}
				else if (severity == ErrorItem.Severity.SEVERE)
				{
					return ColorCache.RECORDING_LIGHT_RED;
				}
				else
				{
					return ColorCache.GOUCH_GREY;
				}
			}

			@Override
			public String getToolTipText(Object element)
			{
				// The tooltip shows the full stack trace text, or "null" when the error carries no
				// exception.
				return ((ErrorItem) element).getErrorTrace();
			}
		});
		return result;
	}

	private static TableViewerColumn createTitleColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Transaction"));
		result.getColumn().setWidth(150);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getText(Object element)
			{
				return ((ErrorItem) element).getTitle();
			}
		});
		return result;
	}
	private static TableViewerColumn createDescriptionColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Description"));
		result.getColumn().setWidth(500);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getText(Object element)
			{
				return ((ErrorItem) element).getDescription();
			}
			@Override
			public String getToolTipText(Object element)
			{
				return ((ErrorItem) element).getDescription() + "\n" + ((ErrorItem) element).getLongDescription();
			}
		});
		return result;
	}
	private static TableViewerColumn createLongDescriptionColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Details"));
		result.getColumn().setWidth(250);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getText(Object element)
			{
				// Shows the long description only when it adds something, treating a null
				// description as empty. Description "Timeout" with long description "Timeout"
				// shows "", while a null description with long description "x" shows "x".
				ErrorItem e = (ErrorItem) element;
				String d = e.getDescription() == null ? "" : e.getDescription();
				if (d.equals(e.getLongDescription()) == false)
				{
					return e.getLongDescription();
				}
				else
				{
					return "";
				}
			}
			@Override
			public String getToolTipText(Object element)
			{
				return ((ErrorItem) element).getDescription() + "\n" + ((ErrorItem) element).getLongDescription();
			}
		});
		return result;
	}
	private static TableViewerColumn createURLColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("URL"));
		result.getColumn().setWidth(250);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getText(Object element)
			{
				return ((ErrorItem) element).getSourceURL();
			}
		});
		return result;
	}
	private static TableViewerColumn createEngineColumn(TableViewer viewer)
	{
		TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
		result.getColumn().setText(TextFactory.getText("Engine"));
		result.getColumn().setWidth(125);
		result.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Color getForeground(Object element)
			{
				if (((ErrorItem) element).hasDetailedPageInformation() == false)
				{
					return ColorCache.GOUCH_GREY;
				}
				else
				{
					return ColorCache.BLACK;
				}
			}
			@Override
			public String getText(Object element)
			{
				// Shows "?" when the error is not a load test playback error or no engine matches
				// its metric set id.
				return ((ErrorItem) element).getEngine();
			}
		});
		return result;
	}
	public void replayStarting()
	{
	}
	public void replayStopped()
	{
	}
	/**
	 * This static flag is shared by every panel. It is set when an update is queued and cleared
	 * when that update runs, so samples arriving in between post nothing.
	 */
	private static final AtomicBoolean SAMPLE_ADDED_ONCE = new AtomicBoolean(false);
	@Override
	// Do not handle this on _this_ thread!  Should only do PlatformUI stuff on the UI thread!
	public void sampleAdded(IMetricSet metrics, final ISample sample)
	{
		if (SAMPLE_ADDED_ONCE.get())	// Flag this to avoid filling up the event queue
		{
			return;
		}
		SAMPLE_ADDED_ONCE.set(true);
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared first so that samples arriving during this refresh can queue another
				// update.
				SAMPLE_ADDED_ONCE.set(false);
				// Copied once into a local because unsubscribeFromMetrics may have nulled the
				// field. Null means the panel has moved to another selection, so there is nothing
				// to refresh.
				LoadtestResult results = _subscribed_results;
				if (results == null)
				{
					return;
				}
				//
				// check for new sample and update if necessary
				//
				int error_list_index = results.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
				// A value of -1 means the summary definition has no error list metric, so no
				// sample triggers a refresh.
				if (error_list_index != -1)
				{
					@SuppressWarnings("unchecked")
					List<Error> error_list = (List<Error>) sample.getMetric(error_list_index);
					// Only a sample with at least one error causes a refresh. The input stays the
					// same, so refresh re-queries the provider, which rebuilds the items from the
					// results.
					if (error_list != null  &&  error_list.size() > 0)
					{
						updateTextField(_table_viewer.getInput());
						_table_viewer.refresh();
					}
				}
			}
		});
	}
	/**
	 * Drops any previous subscription first, so the panel listens to one summary set at a time.
	 * The results are remembered even when already complete, but a listener is added only while
	 * the test is still running.
	 */
	private void subscribeToMetrics(LoadtestResult results)
	{
		unsubscribeFromMetrics();
		_subscribed_results = results;
		if (_subscribed_results.isComplete() == false)
		{
			IMetricSet summary_set = _subscribed_results.getMetricSetMap().getSet(_subscribed_results.getDefinition().getTestSummaryDefinition().getSetId());
			if (summary_set == null)
			{
				Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set for un-subscription.");
			}
			else
			{
				summary_set.addMetricSetListener(this);
			}
		}
	}
	/**
	 * Looks up the same summary set used for subscribing and removes this panel as a listener. The
	 * field is cleared whether or not the set was found, so a second call returns early.
	 */
	void unsubscribeFromMetrics()
	{
		if (_subscribed_results == null)
		{
			return;
		}
		IMetricSet set = _subscribed_results.getMetricSetMap().getSet(_subscribed_results.getDefinition().getTestSummaryDefinition().getSetId());
		if (set == null)
		{
			Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set for un-subscription.");
		}
		else
		{
			set.removeMetricSetListener(this);
		}
		_subscribed_results = null;
	}

	/**
	 * Unsubscribing before the input changes means a queued update finds the field null and does
	 * not refresh the view with the old results. Resubscription happens only after the new input
	 * is set.
	 */
	public void showSelection(Object selection)
	{
		unsubscribeFromMetrics();
		updateTextField(selection);
		_table_viewer.setInput(selection);
		if (selection instanceof ResultsSelection)
		{
			subscribeToMetrics(((ResultsSelection) selection).getResult());
		}
	}
	/**
	 * Builds a fresh provider only to compute the count-and-name text from the given selection.
	 */
	private void updateTextField(Object selection)
	{
		_title.setText(getContentProvider().getText(selection));
	}

	public Object getSelectedItem()
	{
		return ((IStructuredSelection)_table_viewer.getSelection()).getFirstElement();
	}

	/**
	 * Treats the first selected row as a transaction, finds its page in the parent view's selected
	 * test case, and sets a transaction selection. It returns without effect when nothing is
	 * selected or when no page contains the transaction.
	 */
	public void handleEvent(Event e)
	{
		if (_debug_table)
		{
			Debug.log.out("RecordingErrorsPanel.handleEvent() - ");
		}

		Object[] ti = ((IStructuredSelection)_table_viewer.getSelection()).toArray();
		if (ti.length <= 0)
		{
			return;
		}
		HttpTransaction txn = (HttpTransaction) ti[0];
		HTTPTestCase tc = _parent_view._selected_testcase;
		int index = tc.findContainingPageIndex(txn);
		if (index < 0)
		{
			return;
		}
		WebPage page = (WebPage) tc.childAt(index);
		_parent_view.setSelectedError(new TransactionSelection(txn, page, tc, _parent_view._selected_repository, "com.dalvinia.plugin.wpicore.errors.ErrorView"));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  member variables
	private ErrorView _parent_view;
	/**
	 * Load test results this panel is registered with, or null when there are none. The queued UI
	 * update reads it to detect that the selection has changed.
	 */
	private LoadtestResult _subscribed_results;
	private Label _title;
	private TableViewer _table_viewer;

	// table columns
	public final static int TYPE_COL = 0;
	public final static int DESC_COL = 1;
	public final static int URL_COL  = 2;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  debug flags
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean _debug_progress = DebugProperties.getDebugState("RecordingErrorsPanel.progress");
	/**
	 * When set, handleEvent writes a debug log line on each call.
	 */
	public static boolean _debug_table = DebugProperties.getDebugState("RecordingErrorsPanel.table");
}
