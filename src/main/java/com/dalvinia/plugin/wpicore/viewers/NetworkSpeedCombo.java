/*
 * Wraps an SWT combo box whose items are the names of NetworkSpeedSetting objects, and keeps a
 * parallel array so that combo index i always maps to _settings[i]. The array is filled in the
 * sorted set's order, so setSelection can binary-search it and insert a missing setting at the
 * same index in both the combo and the array. A single SWT selection adapter stays attached while
 * any speed listener is registered, and it passes each selection, with the newly selected setting,
 * to every registered listener.
 */
package com.dalvinia.plugin.wpicore.viewers;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;

import java.util.Arrays;
import java.util.SortedSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkSpeedCombo
{
   /**
    * Create a new combo box from which one can select a {@link NetworkSpeedSetting}.
    * @param parent parent control
    * @param style SWT bitfield containing style flags
    * @param settings settings with which to populate the combo box
    */
   public NetworkSpeedCombo(Composite parent, int style, SortedSet<NetworkSpeedSetting> settings)
   {
      _combo = new Combo(parent, style);
      setSettings(settings);
   }


   public NetworkSpeedCombo(Composite parent, NetworkSpeedSettingManager settings)
   {
      this(parent, SWT.DROP_DOWN | SWT.READ_ONLY, settings.getSettings());
   }


   public NetworkSpeedCombo(Composite parent)
   {
      this(parent, NetworkSpeedSettingManager.getInstance());
   }


   private void setSettings(SortedSet<NetworkSpeedSetting> settings)
   {
      NetworkSpeedSetting[] netsettings = new NetworkSpeedSetting[settings.size()];
      // toArray fills the presized array when it fits, so netsettings, names and the combo items
      // all share the same indices.
      netsettings = settings.toArray(netsettings);
      String[] names = new String[netsettings.length];
      for (int idx=names.length-1; idx>=0; idx--)
         names[idx] = netsettings[idx].getName();
      _combo.setItems(names);
      // Assigned right after the items are replaced, so the index mapping holds as soon as the
      // combo is populated.
      _settings = netsettings;
   }


   public Control getControl()
   {
      return _combo;
   }


   public void setSelection(NetworkSpeedSetting setting)
   {
      // look for it in the current list
      int idx = Arrays.binarySearch(_settings, setting);
      if (idx<0)
      {
         // ~idx recovers the insertion point: a result of -3 becomes 2, so the new setting goes
         // between the entries at indices 1 and 2.
         idx = ~idx;
         _combo.add(setting.getName(), idx);
         // The same index is used for the combo item and the array entry, which keeps
         // getSelection's lookup aligned after the insert.
         _settings = ArrayUtils.insert(_settings, setting, idx);
      }

      _combo.select(idx);
   }


   public NetworkSpeedSetting getSelection()
   {
      int sel = _combo.getSelectionIndex();
      // SWT reports -1 when nothing is selected, which is turned into a null setting.
      if (sel<0)
         return null;
      return _settings[sel];
   }


   public void addSelectionListener(NetworkSpeedSelectionListener listener)
   {
      Assert.isNotNull(listener);
      _listeners = ArrayUtils.addTo(_listeners, listener);

      // The adapter is created once, on the first registration, however many speed listeners are
      // added later.
      if (_selection_listener==null)
      {
         _selection_listener = new SelectionAdapter()
         {
            @Override public void widgetSelected(SelectionEvent e)
            {
               NetworkSpeedSetting setting = getSelection();
               // Reads the _listeners field when the event fires, so listeners added after the
               // adapter was created are notified too.
               for (NetworkSpeedSelectionListener listener : _listeners)
               {
                  listener.speedSettingChanged(NetworkSpeedCombo.this, setting);
               }
            }
         };
         _combo.addSelectionListener(_selection_listener);
      }
   }


   public void removeSelectionListener(NetworkSpeedSelectionListener listener)
   {
      _listeners = ArrayUtils.removeFrom(_listeners, listener);
      // The SWT listener is detached when the last speed listener goes, and the next add creates a
      // fresh adapter.
      if (_listeners.length==0 && _selection_listener!=null)
      {
         _combo.removeSelectionListener(_selection_listener);
         _selection_listener = null;
      }
   }


   private final Combo _combo;
   /**
    * Starts empty so that iteration and removal work before anything is added; the array is
    * replaced, not mutated, on each add and remove.
    */
   NetworkSpeedSelectionListener[] _listeners = new NetworkSpeedSelectionListener[0];
   private SelectionListener _selection_listener = null;
   private NetworkSpeedSetting[] _settings;
}
