/*
 * Builds a checkbox table of the model's cloud account usages, with name and engine-count columns,
 * plus a link that opens the cloud account preference page and reloads the model afterwards.
 * countSelectedEngines sums the enabled accounts, while setSelectionCount asks the model to spread
 * the difference, updates the changed rows and fires a selection change. An AccountChangeListener
 * refreshes the table and its visibility when the account list changes, and unregisters itself
 * when the composite is disposed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.ControlAttentionIndicator;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Displays a list of the cloud accounts that the current user has configured. These accounts are maintained via the preferences.
 * Each account can be enabled/disabled and given an engine count. The table is hidden while no accounts are configured.
 */
public class CloudAccountTable
   extends EngineSelectionViewer
{
   public CloudAccountTable(Composite parent, CloudAccountModel model)
   {
      _control = new Composite(parent, SWT.NONE);
      _control.setLayout(new GridLayout());

      _model = model;

      // Assigned before the columns are built, because createColumns measures character widths on
      // this viewer's control.
      CheckboxTableViewer tableviewer = CheckboxTableViewer.newCheckList(_control, SWT.FULL_SELECTION | SWT.BORDER);
      _cloud_account_viewer = tableviewer;

      for (ColumnConfig cc : createColumns())
      {
         cc.createColumn(tableviewer);
      }
      tableviewer.setCheckStateProvider(new AbstractEngineAssignmentCheckStateProvider());
      // Check changes go to the dispatcher from getEngineCountDispatcher, which is also passed to
      // the engine-count column.
      tableviewer.addCheckStateListener(new CloudAccountCheckStateListener(getEngineCountDispatcher()));
      _cloud_account_viewer.setContentProvider(new CloudAccountContentProvider());
      // Hash lookup lets update() find rows by usage object, as setSelectionCount does.
      _cloud_account_viewer.setUseHashlookup(true);
      _cloud_account_viewer.setInput(model);
      _cloud_account_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      Link cloud_account_edit_link = new Link(_control, SWT.NONE);
      cloud_account_edit_link.setText("<a>" + TextFactory.getText("Configure_Cloud_Accounts") + "</a>");
      cloud_account_edit_link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      cloud_account_edit_link.addSelectionListener(createConfigureAccountListener());

      // Wraps the link so showGetMoreEnginesHint can draw attention to it.
      _get_more_hint = new ControlAttentionIndicator(cloud_account_edit_link);

      // Must follow setting the table's GridData, which resetTableVisibility casts and changes.
      resetTableVisibility();

      AccountChangeListener listener = new AccountChangeListener();
      _model.addModelListener(listener);
      // The model can outlive this table, so the same listener removes itself from the model when
      // the composite is disposed.
      _control.addDisposeListener(listener);
   }

   public static EngineAssignmentViewerFactory factory(final CloudAccountModel model)
   {
      return new EngineAssignmentViewerFactory()
      {
         @Override
         public EngineSelectionViewer createViewer(Composite parent)
         {
            return new CloudAccountTable(parent, model);
         }
      };
   }

   void resetTableVisibility()
   {
      boolean noaccounts = _model.getAccountUsage().isEmpty();
      Control table = _cloud_account_viewer.getControl();
      ((GridData) table.getLayoutData()).exclude = noaccounts;
      table.setVisible(!noaccounts);
   }

   private SelectionListener createConfigureAccountListener()
   {
      return new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Once the preference dialog returns, the model is reloaded so accounts added or
            // removed there show up.
            PreferencesUtil.createPreferenceDialogOn(getControl().getShell(),
                                                     "com.dalvinia.plugin.wpicore.prefs.cloudaccount",
                                                     null, null)
               .open();
            // check for updates
            _model.reloadAccounts();
         }
      };
   }

   private ColumnConfig[] createColumns()
   {
      PixelConverter converter = new PixelConverter(_cloud_account_viewer.getControl());
      CloudAccountNameColumn name = new CloudAccountNameColumn();
      // The name column takes spare width (weight 1) but no less than 25 average characters.
      name._layout_data = new ColumnWeightData(1, converter.convertWidthInCharsToPixels(25));
      EngineCountColumn count = new EngineCountColumn(getEngineCountDispatcher());
      // The count column is three characters wider than its heading, with a minimum of 8: a
      // 4-character heading gives 8, a 12-character heading gives 15.
      count.setWidth(converter.convertWidthInCharsToPixels(Math.max(count._heading.length() + 3, 8)));
      return new ColumnConfig[] { name, count };
   }

   @Override
   public int countSelectedEngines()
   {
      // Disabled accounts add nothing: enabled counts 3 and 2 with a disabled 4 give 5.
      int engines = 0;
      for (CloudAccountUsage usage : _model.getAccountUsage())
      {
         if (usage.getEnabled())
         {
            engines += usage.getEngineCount();
         }
      }
      return engines;
   }

   @Override
   public Control getControl()
   {
      return _control;
   }

   /**
    * Sets the total number of engines requested from the cloud accounts to <i>count</i>
    *
    * @param count The number of engines requested from the cloud accounts
    * @return The number of engines that can't be assigned
    */
   @Override
   public int setSelectionCount(int count)
   {
      // With no accounts the whole count is unassigned and no event is fired.
      if (_model.getAccountUsage().isEmpty())
      {
         // no accounts - nothing more to do
         return count;
      }

      // Only the difference is passed on: with 5 engines selected and a request for 8, the model
      // is asked for 3 more and returns whatever it could not place.
      int delta = count - countSelectedEngines();
      Collection<CloudAccountUsage> changed_accounts = new ArrayList<CloudAccountUsage>();
      delta = _model.increaseEngineCount(delta, changed_accounts);
      // Only the rows the model reported as changed are updated, and only their EngineCount
      // property.
      _cloud_account_viewer.update(changed_accounts.toArray(), new String[] { "EngineCount" });
      fireEngineSelectionsChanged();
      return delta;
   }

   @Override
   public void setReadOnly(boolean readonly)
   {
      // Only the table is disabled; the configuration link stays usable.
      _cloud_account_viewer.getControl().setEnabled(!readonly);
   }

   @Override
   public void configure(EngineAssignmentConfigurationBuilder builder)
   {
      // Each usage is handed the builder regardless of its enabled flag.
      for (CloudAccountUsage usage : _model.getAccountUsage())
      {
         usage.configure(builder);
      }
   }

   /**
    * Draws the user's attention to the link for configuring cloud accounts.
    */
   @Override
   public boolean showGetMoreEnginesHint()
   {
      _get_more_hint.scheduleNow();
      return true;
   }

   class AccountChangeListener
      implements CloudAccountModelListener, DisposeListener
   {
      @Override
      public void accountListChanged(CloudAccountModel model)
      {
         // Refreshes the rows before resetting visibility and layout, so the table reappears
         // showing the new list.
         _cloud_account_viewer.refresh();
         resetTableVisibility();
         _control.layout();
      }

      @Override
      public void widgetDisposed(DisposeEvent e)
      {
         // Stops model events from reaching a disposed table.
         _model.removeModelListener(this);
      }
   }

   final ColumnViewer _cloud_account_viewer;
   final CloudAccountModel _model;

   private final ControlAttentionIndicator _get_more_hint;

   /**
    * Root composite returned by getControl; the table and the link are its children.
    */
   final Composite _control;
}
