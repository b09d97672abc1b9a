/*
 * Shows the fields of a selected transaction, web page, testcase or playback/replay error in a
 * field viewer, topped by a title bar. The title bar holds a label, a red read-only marker, a
 * toolbar for expand/collapse and the tree structure, and a combo of saved customizations.
 * `createView` builds the widgets and registers this view for customize-manager,
 * customization-change and field-viewer events. It then fills the combo and restores the last used
 * customization from the dialog settings, whose name `dispose` writes back. `showSelection` routes
 * a selection to the viewer, records whether it is editable and stores a pending title. The title
 * label is filled only once the viewer calls `displayComplete`. `customizationChanged` keeps the
 * radio buttons and the combo in step with whatever customization the viewer applies.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.util.PropertiesStore;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Combo entries are laid out as customizations at 0..n-1 (entry 0 being the table default), a
 * separator at n and "Customize..." at n+1.
 */
public class FieldsView2 extends TestcaseSelectionView
                          implements CustomizeManagerListener, FieldViewerListener, CustomizationChangeListener
{
   @Override
   public String getToolTipForTitle()
   {
      return TextFactory.getText("FieldsView.tooltip");
   }

   @Override
   public String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.fields_view";
   }

   @Override
   public Control createView(Composite parent)
   {
      // One column: the title area sits above the viewer.
      Composite body = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(1, false);
      body.setLayout(layout);

      _title_area = new Composite(body, SWT.NONE);
      // Four columns hold the title, the read-only marker, the toolbar and the customization
      // combo, in creation order.
      GridLayout title_layout = new GridLayout(4, false);
      title_layout.marginTop = 0;
      title_layout.marginBottom = 0;
      _title_area.setLayout(title_layout);
      _title_area.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
      _title = new Label(_title_area, SWT.NONE);
      _title.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

      _readonly = new Label(_title_area, SWT.NONE);
      // The read-only label alone grabs horizontal space, which pushes the toolbar and combo to
      // the right edge.
      _readonly.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
      _readonly.setForeground(ColorCache.RED);
      // The text is set once; only the label's visibility changes later, through `showSelection`
      // and `updateLabels`.
      _readonly.setText(TextFactory.getText("read_only"));

      ToolBar toolbar = new ToolBar(_title_area, SWT.FLAT | SWT.HORIZONTAL);
      toolbar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

      ToolItem expand_all = new ToolItem(toolbar, SWT.PUSH);
      expand_all.setImage(WPImageCache.getInstance().getImage("tree_expand.gif"));
      expand_all.setToolTipText(TextFactory.getText("Expand_all_Fields"));
      expand_all.addSelectionListener(new SelectionListener() {
         @Override public void widgetDefaultSelected(SelectionEvent e) {}
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            _viewer.expandAll();
         }
         
      });

      ToolItem collapse_all = new ToolItem(toolbar, SWT.PUSH);
      collapse_all.setImage(WPImageCache.getInstance().getImage("tree_collapse.gif"));
      collapse_all.setToolTipText(TextFactory.getText("Collapse_all_Fields"));
      collapse_all.addSelectionListener(new SelectionListener() {
         @Override public void widgetDefaultSelected(SelectionEvent e) {}
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            _viewer.collapseAll();
         }
         
      });

      new ToolItem(toolbar, SWT.SEPARATOR);

      // SWT groups adjacent radio tool items, so selecting one deselects the others and also fires
      // an event on the deselected item; each listener therefore acts only when its own button is
      // now selected.
      _flat_button = new ToolItem(toolbar, SWT.RADIO);
      _flat_button.setImage(WPImageCache.getInstance().getImage("tree_flat.gif"));
      _flat_button.setToolTipText(TextFactory.getText("Flat"));
      _flat_button.addSelectionListener(new SelectionListener()
      {
         @Override public void widgetDefaultSelected(SelectionEvent e) {}
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            if (_flat_button.getSelection())
            {
               // Edits the structure setting of the current customization in place and reapplies
               // it, so the viewer rebuilds with the new layout.
               FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr().getCurrentCustData();
               custom_config.getFieldData().setStructure(FieldViewerData.FieldStructure.FLAT);
               _viewer.setCustomization(custom_config);
            }
         }
      });

      _abbreviated_button = new ToolItem(toolbar, SWT.RADIO);
      _abbreviated_button.setImage(WPImageCache.getInstance().getImage("tree_abbreviated.gif"));
      _abbreviated_button.setToolTipText(TextFactory.getText("Abbreviated_Hierarchy"));
      _abbreviated_button.addSelectionListener(new SelectionListener()
      {
         @Override public void widgetDefaultSelected(SelectionEvent e) {}
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            if (_abbreviated_button.getSelection())
            {
               FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr().getCurrentCustData();
               custom_config.getFieldData().setStructure(FieldViewerData.FieldStructure.SHORT_HIERARCHY);
               _viewer.setCustomization(custom_config);
            }
         }
      });

      _full_button = new ToolItem(toolbar, SWT.RADIO);
      _full_button.setImage(WPImageCache.getInstance().getImage("tree_full.gif"));
      _full_button.setToolTipText(TextFactory.getText("Full_Hierarchy"));
      _full_button.addSelectionListener(new SelectionListener()
      {
         @Override public void widgetDefaultSelected(SelectionEvent e) {}
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            if (_full_button.getSelection())
            {
               FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr().getCurrentCustData();
               custom_config.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
               _viewer.setCustomization(custom_config);
            }
         }
      });

      // Read-only so the user can only pick existing entries.
      _style_chooser = new Combo(_title_area, SWT.READ_ONLY);
      _style_chooser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
      _style_chooser.setToolTipText(TextFactory.getText("FieldsView.customization_chooser_tip"));
      _style_chooser.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetDefaultSelected(SelectionEvent e) {}

         @Override
         public void widgetSelected(SelectionEvent e)
         {
            int index = _style_chooser.getSelectionIndex();
            // With 3 customizations the entries are 0-2 customizations, 3 the separator and 4
            // "Customize...", so index 4 or more opens the dialog, while index 3 and -1 (no
            // selection) do nothing.
            if (index >= _customizations.size() + 1)
            {
               _viewer.launchCustomizeDialog();
               _viewer.getControl().setFocus();
            }
            else if (index >= 0 && index < _customizations.size())    // the separator entry selects nothing
            {
               _viewer.setCustomization(_customizations.get(index));
               // The viewer is refreshed explicitly after applying the chosen customization.
               _viewer.refresh();
               _viewer.getControl().setFocus();
            }
         }
      });

      // The author, timestamp, page title and URL columns start hidden, and the show-in-editor
      // menu is enabled, which leads to `onShowInEditor`.
      FieldViewerContext context = new FieldViewerContext(true);
      context.showAllFieldTypes(true);
      context.setColumnVisible("author", false);
      context.setColumnVisible("timestamp", false);
      context.setColumnVisible("pagetitle", false);
      context.setColumnVisible("url", false);
      context.setShowInEditorMenuEnabled(true);
      _viewer = new FieldViewer(body, context, getSite(), "FieldsView");
      _viewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
      // This view listens to the customize manager (save/remove), to customization changes and to
      // field viewer events (show in editor, display complete).
      _viewer.addCustomizeManagerListener(this);
      _viewer.getFieldCustomizeMgr().addCustomizationChangeListener(this);
      _viewer.addFieldViewerListener(this);

      // Must run before `loadLastUsedCustomization`, which searches `_customizations` by name.
      populateCustomizationChooser();

      _viewer.getControl().setFocus();

      loadLastUsedCustomization();

      return body;
   }

   private void loadLastUsedCustomization()
   {
      PropertiesStore settings_store = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));

      String customization_name = settings_store.getStringProperty(SETTING_CUSTOMIZATION, null);
      // With no stored name, entry 0 (the table default) is selected in the combo without calling
      // `setCustomization`.
      if (customization_name == null)
      {
         _style_chooser.select(0);
         return;
      }

      try
      {
         // Customizations are matched by name and the first match wins; if none matches, the combo
         // selection is left unchanged.
         for (int i = 0; i < _customizations.size(); i++)
         {
            CustomizeData customization = _customizations.get(i);
            if (customization.getName().equals(customization_name))
            {
               _viewer.setCustomization(customization);
               _style_chooser.select(i);
               return;
            }
         }
      }
      catch (Exception e)
      {
         // A failure while restoring is logged and otherwise ignored, so the view still opens.
         Debug.log.out("FieldsView2.loadLastUsedCustomization()", e);
      }
   }

   private void populateCustomizationChooser()
   {
      try
      {
         // Rebuilt from scratch on every call so list index and combo index stay equal; this also
         // clears the combo's current selection.
         _style_chooser.removeAll();
         _customizations = new ArrayList<CustomizeData>();
         // The table default always comes first, at index 0.
         _customizations.add(_viewer.getTableDefaultCustomization());
         _customizations.addAll(_viewer.getCustomizations());

         for (CustomizeData customization : _customizations)
         {
            _style_chooser.add(customization.getName());
         }

         // Appended after the customizations, so their indices are n and n+1 for n customizations.
         _style_chooser.add("------------");
         _style_chooser.add(TextFactory.getText("Customize..."));
      }
      catch (Exception e)
      {
         Debug.log.out("FieldsView2.createView()", e);
      }
   }

   /**
    * Returns false for unsupported selection types and for playback errors without detailed page
    * information; all other paths return true.
    */
   @Override
   protected boolean showSelection(Object selection)
   {
      // suppress showing selections generated from this view
      if ((selection instanceof ISingleTestcaseElementSelection)
           && ((ISingleTestcaseElementSelection)selection).getSource().equals("com.dalvinia.plugin.wpicore.view.fields.FieldsView"))
      {
         return true;
      }

      // An `equals`-equal repeat of the last shown selection is accepted without rebuilding the
      // viewer.
      if ((_last_selection != null) && _last_selection.equals(selection))
      {
         return true;
      }

      String title = null;

      if (selection instanceof TransactionSelection)
      {
         TransactionSelection txn_selection = (TransactionSelection)selection;
         _viewer.show(txn_selection);
         
         // Editable only when the repository allows writes and the root-or-replay testcase is the
         // same object as the root testcase.
         _selection_editable = txn_selection.getRepository().isWriteEnabled() 
               && (txn_selection.getRootOrReplayTestcase() == txn_selection.getRootTestcase());

         title = TextFactory.getText("FieldsView.txn", new Object[] { txn_selection.getRootOrReplayTestcase().getTitle(txn_selection.getTransaction()) });
      }
      else if (selection instanceof WebPageSelection)
      {
         WebPageSelection page_selection = (WebPageSelection)selection;
         _viewer.show(page_selection);
         _selection_editable = page_selection.getRepository().isWriteEnabled() 
               && (page_selection.getRootOrReplayTestcase() == page_selection.getRootTestcase());

         title = TextFactory.getText("FieldsView.webpage", new Object[] { page_selection.getRootOrReplayTestcase().getTitle(page_selection.getWebPage()) });
      }
      else if (selection instanceof TestcaseSelection)
      {
         TestcaseSelection testcase_selection = (TestcaseSelection)selection;
         _viewer.show(testcase_selection);
         _selection_editable = testcase_selection.getRepository().isWriteEnabled() 
                  && (testcase_selection.getRootOrReplayTestcase() == testcase_selection.getRootTestcase());

         title = TextFactory.getText("FieldsView.testcase", new Object[] { testcase_selection.getRootOrReplayTestcase().getName() });
      }
      else if (selection instanceof PlaybackErrorSelection)
      {
         PlaybackErrorSelection error_selection = (PlaybackErrorSelection)selection;
         
         // Rejected before touching the viewer, so `_last_selection` and the title stay as they
         // were.
         if (!error_selection._error.hasDetailedPageInformation())
         {
            return false;
         }
         
         _viewer.show(error_selection);
         // Error selections are always shown read-only.
         _selection_editable = false;

         title = TextFactory.getText("FieldsView.error_txn", new Object[] { error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction()) });
      }
      else if (selection instanceof ReplayErrorSelection)
      {
         ReplayErrorSelection error_selection = (ReplayErrorSelection)selection;
         _viewer.show(error_selection);
         _selection_editable = false;

         title = TextFactory.getText("FieldsView.error_txn", new Object[] { error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction()) });
      }
      else
      {
         return false;
      }
      
      // remember the selection in case we get the same selection again
      _last_selection = (ISelection)selection;

      // Read-only state is applied immediately, while the labels wait for `displayComplete`.
      _viewer.setReadOnly(!_selection_editable);

      // clear old info until new selection is resolved
      AsyncUpdater.getInstance().updateLabel(_title, TextFactory.getText("(no_selection)"));
      AsyncUpdater.getInstance().updateVisibility(_readonly, false);

      // Stored for `displayComplete`, which passes it to `updateLabels`.
      _title_string = title;

      return true;
   }

   private void updateLabels(String selection_label)
   {
      // Escaped because the text comes from testcase data and is shown in an SWT label.
      AsyncUpdater.getInstance().updateLabel(_title, StringUtils.escapeStringForSwtWidget(selection_label));
      AsyncUpdater.getInstance().updateVisibility(_readonly, !_selection_editable);
      // The title area is laid out again because the label's width changes with its text.
      AsyncUpdater.getInstance().layout(_title_area);
   }

   @Override
   public String getNoDisplayMessage()
   {
      return _no_show_message;
   }

   @Override
   public void customizationSaved(CustomizeData customization)
   {
      // Saving or removing a customization rebuilds the list so the combo matches the viewer's
      // customizations.
      populateCustomizationChooser();
   }

   @Override
   public void customizationRemoved(CustomizeData customization)
   {
      populateCustomizationChooser();
   }

   @Override
   public void setFocus()
   {
      _viewer.getControl().setFocus();
   }

   @Override
   public void dispose()
   {
      // The current customization's name is saved after `super.dispose`;
      // `loadLastUsedCustomization` reads it back on the next open.
      super.dispose();

      PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter(WpiCore.getDefault().getSettings(SETTINGS_GROUP));
      settings.setStringProperty(SETTING_CUSTOMIZATION, _viewer.getCustomizeMgr().getCurrentCustomization().getName());
   }

   @Override
   public void clearSel()
   {
      super.clearSel();

      // Clears the viewer and blanks the title; the read-only marker's visibility is left as it
      // was.
      _viewer.clear();

      AsyncUpdater.getInstance().updateLabel(_title, "");
   }

   @Override
   public void onOpen(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
   {}

   @Override
   public void onSelection(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
   {}

   @Override
   public void onShowInEditor(StructuredSelection selection, Repository repository, HTTPTestCase testcase)
   {
      // The first selected element is cast to `FieldElement`, and the transaction is taken from
      // the request that owns its field.
      FieldElement selected_element = (FieldElement)selection.getFirstElement();
      HttpTransaction selected_txn = FieldFacades.getRequest(selected_element.getField()).getTransaction();
      EditorManager.getInstance().showTxnInTestcaseEditor(selected_txn, repository, testcase, this);
   }

   @Override
   public void displayComplete()
   {
      // Applies the title recorded by `showSelection` now that the viewer has finished displaying.
      updateLabels(_title_string);
   }

   @Override
   public void customizationChanged(FieldViewerCustomizeData customizations)
   {
      // update the style bar
      FieldViewerData.FieldStructure structure = customizations.getFieldData().getStructure();
      // `setSelection` called from code does not fire selection events in SWT, so syncing the
      // buttons does not reapply the customization.
      _flat_button.setSelection(structure == FieldViewerData.FieldStructure.FLAT);
      _abbreviated_button.setSelection(structure == FieldViewerData.FieldStructure.SHORT_HIERARCHY);
      _full_button.setSelection(structure == FieldViewerData.FieldStructure.HIERARCHICAL);

      // If the applied customization is not in the list, the last item, "Customize...", is
      // selected; with 3 customizations the combo has 5 items and index 4 is chosen.
      int index = _customizations.indexOf(customizations);
      if (index >= 0)
      {
         _style_chooser.select(index);
      }
      else
      {
         _style_chooser.select(_style_chooser.getItemCount() - 1);
      }
   }

   @Override
   protected boolean shouldUseSelectionBorder()
   {
      return true;
   }

   private String _no_show_message = TextFactory.getText("FieldsView.noselection");
   private FieldViewer _viewer;
   /**
    * Starts empty so `displayComplete` before any selection shows a blank title.
    */
   private String _title_string = "";
   private Label _title;
   private Label _readonly;
   private Combo _style_chooser;
   /**
    * Parallel to the combo's first n entries; rebuilt by `populateCustomizationChooser`.
    */
   private List<CustomizeData> _customizations;
   private boolean _selection_editable;
   /**
    * Compared with `equals` in `showSelection` to skip redisplaying an unchanged selection.
    */
   private ISelection _last_selection;
   
   /**
    * The settings group and key under which the last used customization name is stored.
    */
   public static final String SETTINGS_GROUP = "view.FieldsView";
   public static final String SETTING_CUSTOMIZATION = "customization_name";
   public static final String ID = "com.dalvinia.plugin.wpicore.view.fields.FieldsView";
   private Composite _title_area;
   private ToolItem _flat_button;
   private ToolItem _abbreviated_button;
   private ToolItem _full_button;
}
