package com.dalvinia.swt;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Create a transient animation for a control to indicate that the user's
 * attention should be drawn to that control. This is an automata that contains
 * one or more states that a Control switches between over time to create a
 * blinking indications on the display.
 *
 *
 */
public class ControlAttentionIndicator
{
	public ControlAttentionIndicator(Control ctrl)
	{
		_control = ctrl;

		setPulseRatePerSecond(4);
		
		setMaxAttentionDuration(750, TimeUnit.MILLISECONDS);
		_color = ctrl.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
	}

	public void setPulseRatePerSecond(int pulses_per_second)
	{
		if(pulses_per_second <= 0)
			throw new IllegalArgumentException(Integer.toString(pulses_per_second));

		final int ms_flash = 500; // ms for flash-on + ms for flash-off
		// Integer division of 500 ms by the rate gives the delay between toggles. At the default 4
		// that is 125 ms per toggle, so one on-plus-off pulse takes 250 ms and 4 pulses fit in a
		// second.
		_event_scheduling_delay_ms = ms_flash/pulses_per_second;
	}

	/**
	 * After this duration has elapsed, then the attention behavior is disabled.
	 */
	public void setMaxAttentionDuration(long value, TimeUnit unit)
	{
		if(value <= 0)
			throw new IllegalArgumentException(value + " " + unit.toString());

		_max_duration_ms = unit.toMillis(value);
	}

	public void setBorderThickness(int thickness)
	{
		if(thickness <= 0)
			throw new IllegalArgumentException(Integer.toString(thickness));

		_border_thickness = thickness;
	}

	public void scheduleNow()
	{
		// Only one animation runs per indicator; calls made while it runs are ignored.
		// _current_state is cleared only when the animation completes, which allows a new one.
		if(_current_state != null)
			return;

		// _highlight_on starts true, so the redraw in activatePulsing shows the border at once,
		// before the first timer tick.
		_current_state = new AttentionState();
		_current_state.activatePulsing();
	}

	private class AttentionState implements PaintListener
	{
		@Override
		public void paintControl(PaintEvent e)
		{
			if(!_highlight_on)
				return;

			int oldwidth = e.gc.getLineWidth();
			Color oldcolor = e.gc.getForeground();

			Point size = _control.getSize();

			try
			{
				e.gc.setLineWidth(_border_thickness);
				e.gc.setForeground(_color);
				e.gc.drawRectangle(0, 0, size.x, size.y);
			}
			finally
			{
				// Restore the GC so other paint listeners on the same control see the original
				// line width and color.
				e.gc.setLineWidth(oldwidth);
				e.gc.setForeground(oldcolor);
			}
		}

		public void activatePulsing()
		{
			_control.addPaintListener(this);
			_control.redraw();

			_control.getDisplay().timerExec(_event_scheduling_delay_ms, new Runnable() {

				@Override
				public void run()
				{
					// Once the control is disposed the timer chain stops and is not rescheduled.
					if(_control.isDisposed())
						return;

					if(isComplete())
					{
						// The highlight is turned off and the listener removed before the final
						// redraw, so that redraw erases the border.
						_highlight_on = false;
						_control.removePaintListener(AttentionState.this);
						_current_state = null;
					}
					else
					{
						_highlight_on = !_highlight_on;
						_control.getDisplay().timerExec(_event_scheduling_delay_ms, this);
					}

					_control.redraw();
				}

				private boolean isComplete()
				{
					long elapsed_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _start_time);
					return (elapsed_time >= _max_duration_ms);
				}

				// Timed from when activatePulsing creates this Runnable, not from the first tick.
				// With the defaults (750 ms, 125 ms per toggle) the border toggles about 6 times.
				private final long _start_time = System.nanoTime();
			});
		}

		boolean _highlight_on = true;
	}

	long _max_duration_ms;
	int _event_scheduling_delay_ms;
	int _border_thickness = 10;
	Color _color;
	AttentionState _current_state;
	final Control _control;
}
