/*
 * Lets the user edit a list of detection rules, each a set of string properties, shown in two
 * trees stacked in a vertical sash. The upper checkbox tree lists the rules of a
 * DetectionRulesModel, which is loaded lazily. Checking or unchecking a rule adds or strips a
 * "disabled: " prefix on its "detector" property. The selected rule feeds the lower tree, whose
 * rows are the rule's property keys plus two sentinel rows: a blank row for adding a key and a
 * status row showing the rule's validity. Edits change the rule's _props in place and report the
 * page to ASMPreferencePageFamily.setDirty. OK saves through the model's saver and then runs ASM;
 * Cancel calls cancelEdits on the model.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.DoubleClickColumnViewerEditorActivationStrategy;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.UrlImportDialog;
import com.dalvinia.swt.WPImageCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Both trees, the model and the two buttons whose state follows the selection are fields shared by
 * the anonymous listeners, which reach one another's widgets through them.
 */
public class DetectorPreferencePage2 extends PreferencePage implements IWorkbenchPreferencePage
{
   public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2";

   public DetectorPreferencePage2()
   {
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
      // Removes the Restore Defaults and Apply buttons, so edits are stored only through
      // performOk.
      noDefaultAndApplyButton();
   }

   @Override
   public void init(IWorkbench workbench)
   {}

   @Override
   protected Control createContents(Composite parent)
   {
      SashForm sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);

      // The overview tree's selection listener uses _specific and _revert_button, so the lower
      // table must exist before any selection event can fire; both are built here, before the page
      // is shown.
      createRuleOverviewTable(sash);
      createSpecificRuleTable( sash );

      PlatformUI.getWorkbench().getHelpSystem().setHelp(sash, "com.dalvinia.analyzer.help.asm_detectors");

      return sash;
   }

   private void createRuleOverviewTable(Composite parent)
   {
      // The parameter is replaced by a two-column grid: the tree on the left and a column of
      // buttons on the right.
      parent = new Composite(parent, SWT.NONE);
      parent.setLayout(new GridLayout(2, false));

      _overview = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
      GridData tree_grid_data = new GridData(GridData.FILL, GridData.FILL, true, true);
      tree_grid_data.heightHint = 200;
      tree_grid_data.widthHint = 500;
      _overview.getTree().setLayoutData(tree_grid_data);

      _overview.setContentProvider(createOverviewContentProvider());
      _overview.setLabelProvider(createOverviewLabelProvider());
      _overview.setSorter(createOverviewViewerSorter());
      // Setting the input is what first triggers the lazy load in getDetectionRules; the content
      // provider ignores the input and reads the model directly.
      _overview.setInput(getDetectionRules());
      _overview.addSelectionChangedListener(createOverviewSelectionChangedListener());

      _overview.setCheckStateProvider(createOverviewCheckStateProvider());
      _overview.addCheckStateListener(createOverviewCheckStateListener());
      _overview.getTree().setLinesVisible(true);

      Composite button_panel = new Composite(parent, SWT.NONE);
      button_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
      button_panel.setLayout(new GridLayout(1, false));

      Button b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Add"));
      b.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // The new rule is given the model. Selecting it fires the selection listener, so the
            // lower table switches to the new rule at once.
            DetectionRule rule = new DetectionRule(_detection_rules);
            _detection_rules._active_rules.add(rule);
            _overview.refresh();
            _overview.setSelection(new StructuredSelection(rule));
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });

      _duplicate_button = new Button(button_panel, SWT.PUSH);
      _duplicate_button.setText(TextFactory.getText("Duplicate"));
      _duplicate_button.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      _duplicate_button.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Does nothing with an empty selection. Unlike Add, the new copy is not selected
            // afterwards.
            DetectionRule rule = (DetectionRule) (((TreeSelection) (_overview.getSelection())).getFirstElement());
            if (rule == null)
            {
               return;
            }

            _detection_rules._active_rules.add(new DetectionRule(rule));

            _overview.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });

      _revert_button = new Button(button_panel, SWT.PUSH);
      _revert_button.setText(TextFactory.getText("Revert"));
      _revert_button.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      _revert_button.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            DetectionRule rule = (DetectionRule) (((TreeSelection) (_overview.getSelection())).getFirstElement());
            if (rule == null)
            {
               return;
            }

            // Both trees are refreshed because revert can change the rule's name, its properties
            // and its validity colouring.
            rule.revert();
            _overview.refresh();
            _specific.refresh();
            _revert_button.setEnabled(false);
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });

      b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Import"));
      b.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Shows the URL dialog; when no URL comes back the import is skipped. The Runnable is
            // handed to the model, which runs it after importing to refresh both trees and mark
            // the page dirty.
            final Shell shell = ((Control) e.widget).getShell();
            UrlImportDialog dialog = new UrlImportDialog(shell);
            dialog.setFileBrowseFilterExtensions("*.properties");
            dialog.open();

            URL url = dialog.getUrl();
            if (url != null)
            {
               _detection_rules.importRuleFromUrl(shell, url, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     _overview.refresh();
                     _specific.refresh();
                     ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
                  }
               });
            }
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });
   }

   private IContentProvider createOverviewContentProvider()
   {
      return new ITreeContentProvider()
      {
         @Override
         public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
         {}

         @Override
         public void dispose()
         {}

         @Override
         public Object[] getElements(Object inputElement)
         {
            // The list is flat: getChildren, getParent and hasChildren below report no hierarchy.
            return getDetectionRules()._active_rules.toArray(new Object[0]);
         }

         @Override
         public Object[] getChildren(Object parentElement)
         {
            return new Object[0];
         }

         @Override
         public Object getParent(Object element)
         {
            return null;
         }

         @Override
         public boolean hasChildren(Object element)
         {
            return false;
         }
      };
   }

   private IBaseLabelProvider createOverviewLabelProvider()
   {
      return new CellLabelProvider()
      {
         @Override
         public void update(ViewerCell cell)
         {
            DetectionRule rule = (DetectionRule) (cell.getElement());
            // Disabled rules count as valid for colouring, so an invalid but disabled rule is not
            // shown in red.
            cell.setForeground((isDisabled(rule) || rule.testValidity().isOK()) ? ColorCache.BLACK : ColorCache.RED);
            cell.setText(rule.getName());

            IStatus status = rule.testValidity();
            if (isDisabled(rule) || status.isOK())
            {
               // Valid or disabled rules that appear in _downloaded_rules get a yellow background.
               // Any other invalid rule is drawn dark red on a red background.
               if (_detection_rules._downloaded_rules.contains(rule))
               {
                  cell.setForeground(null);
                  cell.setBackground(ColorCache.YELLOW);
               }
               else
               {
                  cell.setForeground(null);
                  cell.setBackground(null);
               }
            }
            else
            {
               cell.setForeground(ColorCache.RED_DARK);
               cell.setBackground(ColorCache.RED_BG);
            }
         }
      };
   }

   private ViewerSorter createOverviewViewerSorter()
   {
      return new ViewerSorter()
      {
         @Override
         public int compare(Viewer viewer, Object e1, Object e2)
         {
            if (e1 instanceof DetectionRule && e2 instanceof DetectionRule)
            {
               // Rules are ordered by name with String.compareTo, so the ordering is
               // case-sensitive.
               return ((DetectionRule) e1).getName().compareTo(((DetectionRule) e2).getName());
            }
            else
            {
               return super.compare(viewer, e1, e2);
            }
         }
      };
   }

   private ISelectionChangedListener createOverviewSelectionChangedListener()
   {
      return new ISelectionChangedListener()
      {
         @Override
         public void selectionChanged(SelectionChangedEvent event)
         {
            // An empty selection gives null, which clears the lower table and disables Revert and
            // Duplicate. Revert is enabled only when the rule reports isRevertable.
            TreeSelection selection = ((TreeSelection) (_overview.getSelection()));
            DetectionRule rule = (DetectionRule) (selection.getFirstElement());

            _specific.setInput(rule);
            _revert_button.setEnabled(rule == null ? false : rule.isRevertable());
            _duplicate_button.setEnabled(rule == null ? false : true);
         }
      };
   }

   /**
    * The possessive quantifiers need at least one whitespace character after "disabled:" and at
    * least one character after that. For example, "disabled:   foo" matches with group 1 "foo", so
    * re-enabling drops the extra spaces. "disabled:foo" does not match, so it counts as enabled.
    */
   private static final String DISABLED_REGEX = "^disabled:\\s++(.++)$";
   /**
    * One space, which DISABLED_REGEX needs. Toggling "foo" gives "disabled: foo" and toggling
    * again gives "foo".
    */
   private static final String DISABLED_PREFIX = "disabled: ";
   private static boolean isDisabled(DetectionRule rule)
   {
      String detector = rule._props.getProperty("detector");

      // A rule without a "detector" property counts as enabled.
      if(detector == null)
         return false;

      return detector.matches(DISABLED_REGEX);
   }

   private ICheckStateProvider createOverviewCheckStateProvider()
   {
      return new ICheckStateProvider(){

         @Override
         public boolean isGrayed(Object element)
         {
            return false;
         }
         @Override
         public boolean isChecked(Object element)
         {
            DetectionRule rule = (DetectionRule)element;
            // The check mark is derived from the "detector" property on every refresh instead of
            // being stored in the viewer.
            return !DetectorPreferencePage2.isDisabled(rule);
         }};
   }

   private ICheckStateListener createOverviewCheckStateListener()
   {
      return new ICheckStateListener(){

         @Override
         public void checkStateChanged(CheckStateChangedEvent event)
         {
            DetectionRule rule = (DetectionRule)event.getElement();
            String detector = rule._props.getProperty("detector");
            // A rule without a detector cannot be toggled; the refresh makes the provider restore
            // the checked box that the click changed.
            if(detector == null)
            {
               _overview.refresh();
               return;
            }
            if(!detector.matches(DISABLED_REGEX))
            {
               //not disabled, so disable
               rule._props.setProperty("detector", DISABLED_PREFIX + detector);
            }
            else
            {
               //disabled, so re-enable
               Matcher m = Pattern.compile(DISABLED_REGEX).matcher(detector);
               // find() must run before group(1). The regex was already seen to match the same
               // string, so it succeeds.
               m.find();
               rule._props.setProperty("detector", m.group(1));
            }
            // _changed is set by hand because _props is changed in place.
            rule._changed = true;
            _overview.refresh();
            _specific.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }};
   }

   private DetectionRule getSelectedDetectionRule()
   {
      // Gives null when nothing is selected. The lower table's label providers and editing
      // supports use this instead of their input, so they always follow the current overview
      // selection.
      return (DetectionRule)(((TreeSelection)_overview.getSelection()).getFirstElement());
   }

   private void createSpecificRuleTable(Composite parent)
   {
      // Two columns again: the tree composite on the left and the Add/Remove buttons on the right.
      parent = new Composite(parent, SWT.NONE);
      parent.setLayout(new GridLayout(2, false));

      Composite tree_composite = new Composite(parent, SWT.NONE);
      TreeColumnLayout layout = new TreeColumnLayout();
      tree_composite.setLayout(new TreeColumnLayout());

      GridData grid_data = new GridData(GridData.FILL, GridData.FILL, true, true);
      grid_data.heightHint = 200;
      grid_data.widthHint = 500;
      tree_composite.setLayoutData(grid_data);

      // SWT.MULTI lets Remove delete several keys at once.
      _specific = new TreeViewer(tree_composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
      _specific.setContentProvider(createSpecificContentProvider());
      _specific.setSorter(createSpecificViewerSorter());
      _specific.getTree().setLinesVisible(true);
      _specific.getTree().setHeaderVisible(true);

      // Cell editing starts through the double-click activation strategy instead of a single
      // click.
      TreeViewerEditor.create(_specific, new DoubleClickColumnViewerEditorActivationStrategy(_specific), -1);

      TreeViewerColumn parameter = new TreeViewerColumn(_specific, SWT.NONE);
      parameter.getColumn().setText(TextFactory.getText("Parameter"));
      parameter.setLabelProvider(createSpecificLabelProvider(true));
      layout.setColumnData(parameter.getColumn(), new ColumnWeightData(25, true));
      parameter.setEditingSupport(new KeyEditingSupport());

      TreeViewerColumn value = new TreeViewerColumn(_specific, SWT.NONE);
      value.getColumn().setText(TextFactory.getText("Value"));
      value.setLabelProvider(createSpecificLabelProvider(false));
      layout.setColumnData(value.getColumn(), new ColumnWeightData(75, true));
      value.setEditingSupport(new ValueEditingSupport());

      Composite button_panel = new Composite(parent, SWT.NONE);
      button_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
      button_panel.setLayout(new GridLayout(1, false));

      Button b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Add"));
      b.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            DetectionRule rule = getSelectedDetectionRule();
            if (rule == null)
            {
               return;
            }
            // Adds a placeholder key "" with an empty value and opens the key editor on it.
            // KeyEditingSupport removes "" once the placeholder is renamed. The page is marked
            // dirty only when that edit is committed.
            rule._props.setProperty("", "");
            _specific.refresh();
            _specific.editElement("", 0);
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });

      b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Remove"));
      b.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            DetectionRule rule = getSelectedDetectionRule();
            if (rule == null)
            {
               return;
            }

            // Every selected row is removed by key. The sentinel rows are not keys, so removing
            // them leaves _props unchanged.
            TreeSelection selection = (TreeSelection) (_specific.getSelection());
            for (Object o : selection.toList())
            {
               rule._props.remove(o);
            }

            rule._changed = true;
            _overview.refresh();
            _specific.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {}
      });
   }

   /**
    * Identity-compared sentinel rows. BOGUS is the "<blank>" row whose key cell adds a new key
    * when edited, and STATUS shows the rule's validity message.
    */
   private static final Object BOGUS = new Object();
   private static final Object STATUS = new Object();

   private IContentProvider createSpecificContentProvider()
   {
      return new ITreeContentProvider()
      {
         @Override
         public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
         {}

         @Override
         public void dispose()
         {}

         @Override
         public Object[] getElements(Object inputElement)
         {
            DetectionRule rule = (DetectionRule) inputElement;
            List<Object> result = new ArrayList<Object>();

            // The keys come in map order; the sorter below imposes the shown order.
            result.addAll(rule._props.keySet());
            result.add(BOGUS);
            result.add(STATUS);

            return result.toArray();
         }

         @Override
         public Object[] getChildren(Object parentElement)
         {
            return new Object[0];
         }

         @Override
         public Object getParent(Object element)
         {
            return null;
         }

         @Override
         public boolean hasChildren(Object element)
         {
            return false;
         }
      };
   }

   /**
    * One factory serves both columns; use_key_column picks the key text (true) or the property
    * value (false).
    */
   private CellLabelProvider createSpecificLabelProvider(final boolean use_key_column)
   {
      return new CellLabelProvider()
      {
         @Override
         public void update(ViewerCell cell)
         {
            if (cell.getElement() == BOGUS)
            {
               cell.setText(TextFactory.getText("<blank>"));
               cell.setForeground(ColorCache.MED_GREY_BG);
            }
            else if (cell.getElement() == STATUS)
            {
               // The status row shows "Status:" in the key column and the validity message in the
               // value column. It is uncoloured when the rule is disabled, green when valid and
               // red otherwise.
               IStatus status = getSelectedDetectionRule().testValidity();
               if (use_key_column)
               {
                  cell.setText(TextFactory.getText("Status:"));
               }
               else
               {
                  cell.setText(status.getMessage());
               }
               if(isDisabled(getSelectedDetectionRule()))
               {
                  cell.setForeground(null);
                  cell.setBackground(null);
               }
               else if(status.isOK())
               {
                  cell.setForeground(ColorCache.GREEN_DARK);
                  cell.setBackground(ColorCache.GREEN_BG);
               }
               else
               {
                  cell.setForeground(ColorCache.RED_DARK);
                  cell.setBackground(ColorCache.RED_BG);
               }
            }
            else
            {
               String key = (String) (cell.getElement());
               String text = use_key_column ? key : getSelectedDetectionRule()._props.getProperty(key);
               cell.setBackground(null);
               cell.setForeground(null);
               cell.setText(text);
            }

            // These three keys hold regular expressions. Compiling the value colours the whole
            // row, key and value cells alike, green when it compiles and red when it throws,
            // overriding the colours set above.
            if("search.pattern".equals(cell.getElement()) ||
                  "segment.pattern".equals(cell.getElement()) ||
                  "content_type.pattern".equals(cell.getElement()))
            {
               String regex = getSelectedDetectionRule()._props.getProperty((String)cell.getElement());
               try
               {
                  Pattern.compile(regex);
                  cell.setForeground(ColorCache.GREEN_DARK);
                  cell.setBackground(ColorCache.GREEN_BG);
               }
               catch(Exception e)
               {
                  cell.setForeground(ColorCache.RED_DARK);
                  cell.setBackground(ColorCache.RED_BG);
               }
            }
         }
      };
   }

   private ViewerSorter createSpecificViewerSorter()
   {
      return new ViewerSorter()
      {
         @Override
         public int category(Object element)
         {
            // Categories give the order: detector.name (1), detector (2), the status row (3), all
            // other keys (4), and the blank row last (5). For example, keys {b, detector, a,
            // detector.name} show as detector.name, detector, Status, a, b, <blank>.
            if (element == STATUS)
            {
               return 3;
            }
            else if (element == BOGUS)
            {
               return 5;
            }
            else if(element instanceof String)
            {
               String key = (String)element;
               if("detector.name".equals(key))
                  return 1;
               else if ("detector".equals(key))
                  return 2;
            }

            return 4;
         }

         @Override
         public int compare(Viewer viewer, Object e1, Object e2)
         {
            int cat1 = category(e1);
            int cat2 = category(e2);

            if (cat1 != cat2)
            {
               // Categories lie between 1 and 5, so subtraction cannot overflow.
               return cat1 - cat2;
            }
            else if (e1 instanceof String && e2 instanceof String)
            {
               // Keys in the same category are sorted alphabetically; only category 4 can hold
               // more than one key.
               return ((String)e1).compareTo((String)e2);
            }
            return super.compare(viewer, e1, e2);
         }
      };
   }

   @Override
   public boolean performOk()
   {
      boolean result = true;

      try
      {
         // The saver runs under a busy cursor. Any exception turns result false and shows an error
         // dialog, which keeps the page open with the edits intact.
         PlatformUI.getWorkbench().getProgressService().busyCursorWhile(_detection_rules.getSaver());
      }
      catch (Exception e)
      {
         result &= false;
         ErrorDialog.openError(getControl().getShell(), null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("DetectorPreferencePage.err_save", new Object[] { e.getLocalizedMessage() }), e));
      }

      // super.performOk runs only after a successful save, and runASM only after both succeed.
      if(result)
      {
         result &= super.performOk();
      }

      if(result)
      {
         result &= ASMPreferencePageFamily.getInstance().runASM(this);
      }

      return result;
   }

   @Override
   public boolean performCancel()
   {
      // Edits made in place on the rules are discarded through the model before the page closes.
      _detection_rules.cancelEdits();
      return super.performCancel();
   }

   private DetectionRulesModel _detection_rules;

   private DetectionRulesModel getDetectionRules()
   {
      // Built on first use, which is the setInput call while the overview tree is created. A
      // failed load is only logged and the model is still returned, so the page opens anyway.
      if (_detection_rules == null)
      {
         _detection_rules = new DetectionRulesModel();

         try
         {
            _detection_rules.loadRules(new NullProgressMonitor());
         }
         catch(IOException e)
         {
            Debug.log.out("Failed to load custom detection rules.", e);
         }
      }

      return _detection_rules;
   }

   private CheckboxTreeViewer _overview;
   private TreeViewer _specific;
   private Button _revert_button;
   private Button _duplicate_button;

   /**
    * Edits the key column. Renaming a key moves its value to the new key. Typing into the blank
    * row adds a key.
    */
   private class KeyEditingSupport extends EditingSupport
   {
      public KeyEditingSupport()
      {
         super(_specific);
         _rule = null;
      }

      @Override
      public CellEditor getCellEditor(Object element)
      {
         return new TextCellEditor(_specific.getTree());
      }

      @Override
      public boolean canEdit(Object element)
      {
         // The status row and the two fixed keys detector.name and detector cannot be renamed; the
         // blank row can.
         return (element != STATUS && !"detector.name".equals(element) && !"detector".equals(element));
      }

      private DetectionRule _rule;

      @Override
      public Object getValue(Object element)
      {
         // Keeps the rule selected when editing began, so setValue writes to that rule.
         _rule = getSelectedDetectionRule();
         if (element == BOGUS)
         {
            return "";
         }
         else
         {
            return (String) element;
         }
      }

      @Override
      public void setValue(Object element, Object value)
      {
         // The page is marked dirty before any checks, even when the edit turns out to change
         // nothing.
         ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);

         String new_key = (String) value;

         // "\\s*" matches empty and all-whitespace input, so typing "  " in the blank row is
         // ignored. Typing "foo" adds foo with an empty value and then opens its value editor.
         if (element == BOGUS && new_key.matches("\\s*"))
         {
            return;
         }
         else if (element == BOGUS && !new_key.matches("\\s*"))
         {
            _rule._props.setProperty(new_key, "");
            _overview.refresh();
            _specific.refresh();
            keyNeedsValue(new_key);
         }
         else
         {
            String old_key = (String) element;
            // Unchanged keys are ignored, so the rule is not marked as changed.
            if(new_key.equals(old_key))
               return;

            getSelectedDetectionRule()._changed = true;
            String previous_value = _rule._props.getProperty(old_key);
            if(previous_value == null)
               previous_value = "";

            // The new key is written before the old one is removed. Renaming onto an existing key
            // overwrites that key's value with previous_value. Removing "" clears the placeholder
            // left by the Add button.
            _rule._props.setProperty(new_key, previous_value);
            _rule._props.remove("");
            _rule._props.remove(old_key);

            // The old key's row no longer exists, so the selection is cleared before refreshing.
            _specific.setSelection(null);
            _overview.refresh();
            _specific.refresh();

            // The value editor opens only for the Add flow, where the renamed key was the empty
            // placeholder and had no value yet.
            if ("".equals(old_key) &&
                  ("".equals(previous_value) || previous_value == null))
            {
               keyNeedsValue(new_key);
            }
         }
      }
   }

   private void keyNeedsValue(final String new_key)
   {
      // asyncExec delays opening the value cell editor until the current event, including the key
      // editor that called in, has finished.
      getShell().getDisplay().asyncExec(new Runnable()
      {
         @Override
         public void run()
         {
            _specific.editElement(new_key, 1);
         }
      });
   }

   private class ValueEditingSupport extends EditingSupport
   {
      public ValueEditingSupport()
      {
         super(_specific);
         _rule = null;
      }

      @Override
      public CellEditor getCellEditor(Object element)
      {
         return new TextCellEditor(_specific.getTree());
      }

      @Override
      public boolean canEdit(Object element)
      {
         // The two sentinel rows carry no value to edit.
         return element != BOGUS && element != STATUS;
      }

      private DetectionRule _rule;

      @Override
      public Object getValue(Object element)
      {
         _rule = getSelectedDetectionRule();

         if (element == BOGUS)
         {
            return "";
         }
         else
         {
            // Gives null for a key missing from _props.
            return getSelectedDetectionRule()._props.getProperty((String) element);
         }
      }

      @Override
      public void setValue(Object element, Object value)
      {
         ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);

         // A null name is dropped. A name already held by any active rule, including this rule, is
         // dropped silently. With rules named "A" and "B", renaming B to "A" leaves it as "B".
         if("detector.name".equals(element))
         {
            if(value==null)
               return;

            for(DetectionRule other : _detection_rules._active_rules)
            {
               if(value.equals(other._props.get("detector.name")))
               {
                  return;
               }
            }
         }

         // Writes to the rule cached in getValue, then refreshes both trees because the name and
         // the validity colouring may change.
         _rule._props.setProperty((String) element, (String) value);
         _rule._changed = true;
         _overview.refresh();
         _specific.refresh();
      }
   }
}
