/*
 * Keeps a spinner number and a unit selector in step as one duration, and filters the spinner's
 * raw events so listeners hear only real user changes. Values set from code go through
 * setSelection, which raises _setting and records the shown number in _told. tell passes an event
 * on only when _setting is down and the number differs from _told. Typing is tracked separately,
 * so digits typed into the field are held back until Enter or focus loss.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;

/**
 * A duration entered as a number and a unit: a spinner followed by a {@link UnitSelector}, both
 * placed directly in the parent (two grid columns).
 */
public class DurationSelector
{
   public DurationSelector(Composite parent, EnumSet<Duration.Unit> units)
   {
      _spinner = new Spinner(parent, SWT.BORDER);
      // The widest range until init or setMaxScalarByDigits narrows it; setSelection passes this
      // maximum on so scaleAndSelect can move to a larger unit.
      _spinner.setMaximum(Integer.MAX_VALUE);
      _units = new UnitSelector(parent, units);
   }

   /** One layout data for the number, one for the unit. */
   public void setLayoutData(GridData number_data, GridData unit_data)
   {
      _spinner.setLayoutData(number_data);
      _units.getControl().setLayoutData(unit_data);
   }

   /** Sets the number's range and steps, then shows the value. */
   public void init(Duration value, int min, int max, int increment, int page_increment)
   {
      // The spinner starts at 0 with no decimal digits; setSelection then places the real value.
      _spinner.setValues(0, min, max, 0, increment, page_increment);
      setSelection(value);
   }

   /** The number in the selected unit; the least unit when none is selected */
   public Duration getSelection()
   {
      Duration.Unit unit = _units.getSelection();
      if (unit == null)
         unit = _units.getLeastUnit();
      // E.g. 90 with seconds selected gives a duration of 90 seconds.
      return new Duration(_spinner.getSelection(), unit);
   }

   /**
    * Shows d in its own unit when offered, else in the nearest offered unit, moving to larger units
    * while the number exceeds the spinner's maximum.
    */
   public void setSelection(Duration d)
   {
      // a value shown from code is not told to the listeners as if the user had typed it, neither
      // at once nor when GTK hands its change on later (it does so while a key press, such as
      // Ctrl+Z in the step list, is being handled)
      _setting = true;
      try
      {
         // The unit selector picks the unit and returns the number to show in it, which the
         // spinner keeps within its range.
         _spinner.setSelection(_units.scaleAndSelect(d, _spinner.getMaximum()));
      }
      finally
      {
         _setting = false;
         // Read back from the spinner, so _told matches what is really shown, clamping included,
         // and the same number arriving later is not reported.
         _told = _spinner.getSelection();
      }
   }

   /** Limits the number to this many digits, e.g. 3 allows up to 999. */
   public void setMaxScalarByDigits(int digits)
   {
      // Powers of ten: 3 digits gives 1000 and a maximum of 999; 0 digits leaves 1 and a maximum
      // of 0.
      int max = 1;
      for (int i = 0; i < digits; i++)
         max *= 10;
      _spinner.setMaximum(max - 1);
      // The text limit also stops extra digits from being typed, not only from being stepped past
      // the maximum.
      _spinner.setTextLimit(digits);
   }

   public void setMinimumScalarValue(int min)
   {
      _spinner.setMinimum(min);
   }

   /**
    * Told when the number is stepped, when a typed number is entered (Enter, or leaving the field),
    * not at each typed digit, or when another unit is picked; not when it is set from code.
    */
   public void addDurationListener(final SelectionListener listener)
   {
      // Any key that produces a character marks the number as being typed; arrow keys give
      // character 0, so stepping still reports at once.
      _spinner.addListener(SWT.KeyDown, e -> _typing |= e.character != 0);
      _spinner.addListener(SWT.Modify, e ->
      {
         // Modify fires for every digit typed and for each step; only changes made while no typing
         // is under way are reported here.
         if (!_typing)
            tell(listener, e);
      });
      _spinner.addListener(SWT.FocusOut, e ->
      {
         // Leaving the field ends typing and reports the typed number if it changed.
         _typing = false;
         tell(listener, e);
      });
      _spinner.addListener(SWT.DefaultSelection, e ->
      {
         _typing = false;
         tell(listener, e);
         // Enter also reaches the listener as a default selection, after the changed number, if
         // any, has been told.
         listener.widgetDefaultSelected(new SelectionEvent(e));
      });
      // Unit picks go straight to the listener, bypassing tell and its _told check.
      _units.addSelectionListener(listener);
   }

   /** Tells the listener the number when it differs from the one last shown or told. */
   private void tell(SelectionListener listener, Event e)
   {
      // Nothing is told while setSelection runs, or when the number equals the one last shown or
      // told: after stepping from 5 to 6 reports 6, a focus loss tells nothing more.
      if (_setting || _spinner.getSelection() == _told)
         return;
      _told = _spinner.getSelection();
      listener.widgetSelected(new SelectionEvent(e));
   }

   public void setEnabled(boolean enabled)
   {
      _spinner.setEnabled(enabled);
      _units.getControl().setEnabled(enabled);
   }

   private final Spinner _spinner;
   private final UnitSelector _units;
   /**
    * True only while setSelection runs.
    */
   private boolean _setting;
   /**
    * Set by a key that types a character and cleared by Enter or focus loss; while it is set,
    * Modify events are not told.
    */
   private boolean _typing;
   /**
    * The number last shown from code or told to the listener.
    */
   private int _told;
}
