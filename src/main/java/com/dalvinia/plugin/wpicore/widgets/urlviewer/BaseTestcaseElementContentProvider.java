/*
 * Forms the base of content providers that listen to composite model events on the viewer's input
 * and push refreshes back to that viewer. Each inputChanged detaches from the old input, attaches
 * to every iComposite found in the new one by walking nested collections and arrays, and records a
 * fresh viewer association. Updates capture the association current at their creation and run
 * asynchronously on the control, doing nothing if the input changed in between. Optional timing
 * tracks how long updates waited and took, and prints the figures when the input is discarded.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public abstract class BaseTestcaseElementContentProvider extends RecursiveCompositeListener implements IContentProvider
{
	@Override
	public void dispose()
	{
		discardOldInput();
	}
	
	private void discardOldInput()
	{
		// Clearing the association first makes any update already scheduled for the old input skip
		// its refresh.
		_viewer = null;
		if (_input != null)
		{
			deregisterFromCompositeEvents(_input);
			_input = null;
			// Timing covers one input's lifetime: the averages are printed and reset when it goes
			// away.
			if (DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS)
				emitAndResetEventTimeAverages();
		}
	}

	public static Object unwrap(iComposite element)
	{
		Object unwrapped = element;
		// Peels nested wrappers until a non-wrapper remains; a non-wrapper argument comes back as
		// is.
		while (unwrapped instanceof CompositeWrapper)
			unwrapped = ((CompositeWrapper)unwrapped).getWrappedObject();
		return unwrapped;
	}

	protected void deregisterFromCompositeEvents(Object input)
	{
		// Mirrors registerForCompositeEvents so that each composite attached for an input is
		// detached again; other objects are ignored.
		if (input instanceof Collection<?>)
		{
			for (Object o : (Collection<?>)input)
				deregisterFromCompositeEvents(o);
		}
		else if (input instanceof Object[])
		{
			for (Object o : (Object[])input)
				deregisterFromCompositeEvents(o);
		}
		else if (input instanceof iComposite)
			detachFrom((iComposite)input,false);
	}
	protected void registerForCompositeEvents(Object input)
	{
		if (input instanceof Collection<?>)
		{
			for (Object o : (Collection<?>)input)
				registerForCompositeEvents(o);
		}
		else if (input instanceof Object[])
		{
			for (Object o : (Object[])input)
				registerForCompositeEvents(o);
		}
		else if (input instanceof iComposite)
			attachTo((iComposite)input,false);
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		discardOldInput();

		_input = newInput;
		registerForCompositeEvents(newInput);
		
		// A new association object every time, even for the same viewer, so updates created before
		// this call compare unequal and are dropped.
		_viewer = new ViewerAssociation(viewer);
	}

	/**
	 * Returns the current viewer association of this provider
	 */
	protected ViewerAssociation getCurrentAssociation()
	{
		return _viewer;
	}

	/**
	 * A single association of the viewer and its SWT control
	 */
	protected static class ViewerAssociation
	{
		final Viewer  _viewer;
		final Control _control;
		
		ViewerAssociation(Viewer v)
		{
			_viewer = v;
			_control = v.getControl();
		}
	}
	
	/**
	 * A simple viewer update that first checks to make sure that the
	 * current viewer association is the one this update was created for
	 * before proceeding to do updates on the viewer.
	 */
	protected class ViewerUpdate implements Runnable
	{
		ViewerUpdate(ViewerAssociation v)
		{
			_expect = v;
		}

		protected ViewerAssociation getExpectedAssociation()
		{
			return _expect;
		}
		
		@Override
		public void run()
		{
			final long run_time = System.nanoTime();
			// Identity check against the volatile field: after dispose or a change of input,
			// updates built earlier hold a stale association and skip the refresh.
			if (getCurrentAssociation() != _expect)
				return;
			update(_expect._viewer);
			if (DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS)
				recordEventTime(run_time-_event_scheduling_time,  System.nanoTime()-run_time);
		}
		
		public void update(Viewer viewer)
		{
			viewer.refresh();
		}
		
		public void schedule()
		{
			// Queued through AsyncUpdater against the captured control rather than run inline.
			AsyncUpdater.asyncIfNotDisposed(_expect._control,this);
		}
		
		private final ViewerAssociation _expect;
		/**
		 * Captured at construction, so the measured wait spans from creating the update to the
		 * start of run.
		 */
		private final long _event_scheduling_time = System.nanoTime();
	}
	
	protected Object getInput()
	{
		return _input;
	}
	
	/**
	 * Static property to turn on/off tracking of the elapsed time to receive an event,
	 * and the actual update time.  Currently the calculations are as follows:<br><br>
	 * 
	 * wait:   elapsed time from when the update is created, to when the event begins update processing
	 * update: elapsed time to perform the update
	 */
	public static boolean DEBUG_EVENT_UPDATE_SCHEDULING_DELAYS = false;

	final synchronized void recordEventTime(long wait_time, long update_time)
	{
		// ORing the two values is negative exactly when either one is, because the sign bit
		// survives: -5 | 3 is -5.
		if ((wait_time|update_time) < 0)
			throw new IllegalArgumentException();
		_wait_times.record(wait_time);
		_update_times.record(update_time);
	}

	final void emitAndResetEventTimeAverages()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(getClass().getSimpleName());
		pw.print("\tevent wait duration: ");_wait_times.  emit(pw); pw.println();
		pw.print("\tevent update duration: ");_update_times.emit(pw);
		pw.close();
		Debug.log.out(sw.toString());
		_wait_times.reset();
		_update_times.reset();
	}
	
	private static final class TimingMetric 
	{
		TimingMetric() { reset(); }
		
		public synchronized void record(long value)
		{
			if (value < _min) _min = value;
			if (value > _max) _max = value;
			_total += value;
			_values++;
		}
		
		public synchronized void emit(PrintWriter out)
		{
			if (_values == 0)
			{
				out.println("No values");
				return;
			}
 		    out.print("min: "); DateUtil.writeMeasuredNanoTime(_min,out);
 		    // The average uses integer division: samples 10, 20 and 31 give 61 / 3 = 20.
 		    out.print(", avg: "); DateUtil.writeMeasuredNanoTime(_total/_values,out);
 		    out.print(", max: "); DateUtil.writeMeasuredNanoTime(_max,out);
 		    out.print(", sample size: ");out.print(_values);out.print(" values");
		}
		
		public synchronized void reset()
		{
			// Extreme starting values make the first recorded value become both min and max.
			_min = Long.MAX_VALUE;
			_max = Long.MIN_VALUE;
			_total = 0L;
			_values = 0;
		}
		
		private long _min,_max,_total;
		private int _values;
	}
	
	private final TimingMetric _wait_times   = new TimingMetric();
	private final TimingMetric _update_times = new TimingMetric();

	/**
	 * Volatile because every ViewerUpdate run reads it, while inputChanged and dispose replace it.
	 */
	private volatile ViewerAssociation _viewer;
	private Object _input;
}
