/*
 * Shows the allowed duration units either as a read-only drop-down or, when exactly one unit is
 * allowed, as a fixed label, and maps the chosen entry back to a Duration.Unit. The units are kept
 * in an array whose indices match the drop-down items; because it comes from an EnumSet it is in
 * enum declaration order, which the binary searches in setSelection and scaleAndSelect rely on. In
 * label mode listeners are not attached, the selection is always the single unit and no unit can
 * be added.
 */
package com.dalvinia.plugin.wpicore.widgets.duration;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.util.Duration;

import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Displays a unit drop-down, or a plain label when only one unit is available.
 */
public class UnitSelector
{
   public UnitSelector(Composite parent, EnumSet<Duration.Unit> units)
   {
      // An empty set takes the Combo branch and then fails in setUnits with
      // IllegalArgumentException.
      if (units.size() == 1)
      {
         _label = new Label(parent, SWT.NONE);
      } else
      {
         _control = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
      }
      setUnits(units);
   }

   public Duration.Unit getSelection()
   {
      if (_control == null)
      {
         // Label mode has exactly one unit, so it is always the selection.
         return _units[0];
      }

      int idx = _control.getSelectionIndex();
      if (idx < 0)
      {
         // Null when the drop-down has no selected item.
         return null;
      }
      return _units[idx];
   }

   public Control getControl()
   {
      return _control != null ? _control : _label;
   }

   private void setUnits(EnumSet<Duration.Unit> unit_set)
   {
      if (unit_set.isEmpty())
      {
         throw new IllegalArgumentException("At least one unit must be available");
      }
      // EnumSet.toArray yields the units in ordinal order, so the array is sorted for
      // Arrays.binarySearch.
      setUnits(unit_set.toArray(new Duration.Unit[unit_set.size()]));
   }

   private void setUnits(Duration.Unit[] units)
   {
      String[] unit_names = new String[units.length];
      for (int u = units.length - 1; u >= 0; u--)
      {
         unit_names[u] = units[u].toString();
      }
      if (_control != null)
      {
         // Item i of the drop-down names _units[i], so selection indices map straight into the
         // array.
         _control.setItems(unit_names);
      }
      if (_label != null)
      {
         _label.setText(unit_names[0]);
      }
      _units = units;
   }

   public void setSelection(Duration.Unit selection, boolean addIfMissing)
   {
      int index = Arrays.binarySearch(_units, selection);
      if (index < 0)
      {
         // Adding is only possible with a drop-down; a label cannot show a second unit.
         if (!addIfMissing || _control == null)
         {
            throw new IllegalArgumentException("Selector not displaying unit " + selection);
         }

         // ~index recovers the insertion point, so inserting there keeps the array sorted and the
         // new unit is then selected at that position.
         index = ~index;
         setUnits(ArrayUtils.insert(_units, selection, index));
      }
      if (_control != null)
      {
         _control.select(index);
      }
   }

   int scaleAndSelect(Duration d, int max)
   {
      int unit = Arrays.binarySearch(_units, d.units);
      long value = d.value;

      if (unit < 0)
      {
         // When d's unit is not offered, start from the nearest smaller offered unit, or the
         // smallest if d's unit is below all of them: with offered units at indices 0 to 2 and an
         // insertion point of 2, index 1 is used; an insertion point of 0 stays at 0.
         unit = ~unit;
         if (unit != 0)
         {
            unit--;
         }
         value = d.getValue(_units[unit]);
      }

      // Steps to ever larger units until the value's magnitude fits within max; running past the
      // greatest unit throws, so the int cast below only sees values within max.
      while (Math.abs(value) > max)
      {
         try
         {
            value = d.getValue(_units[++unit]);
         } catch (ArrayIndexOutOfBoundsException oob)
         {
            throw new IllegalArgumentException("Value (" + d + ") must be less than "
                                               + new Duration(max, _units[_units.length - 1]));
         }
      }

      if (_control != null)
      {
         _control.select(unit);
      }

      return (int) value;
   }

   /**
    * The array is sorted ascending, so the last entry is the greatest unit and the first the
    * least.
    */
   public Duration.Unit getGreatestUnit()
   {
      return _units[_units.length - 1];
   }

   public Duration.Unit getLeastUnit()
   {
      return _units[0];
   }

   public void addModifyListener(ModifyListener listener)
   {
      // In label mode there is no control to fire events, so the listener is not registered.
      if (_control != null)
      {
         _control.addModifyListener(listener);
      }
   }

   public void addSelectionListener(SelectionListener listener)
   {
      if (_control != null)
      {
         _control.addSelectionListener(listener);
      }
   }

   private Label _label;
   private Combo _control;
   /**
    * Sorted ascending; index i matches drop-down item i.
    */
   private Duration.Unit[] _units;

}
