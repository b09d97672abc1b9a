/*
 * Edits field-name equivalency rules, one family at a time, as a preference page. A read-only
 * combo picks the family. The table's content provider reads the combo text on every refresh, so
 * choosing a family only has to refresh the viewer. Cell edits, Add and Remove change rules inside
 * the equivalency context of the page's own `_context`, refresh the table and mark the page dirty
 * in `ASMPreferencePageFamily`. `performOk` then saves that context and runs ASM for this page.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.asm.ASMPreferencePageFamily;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext.EquivalencyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FieldNameEquivalencyPreferencePage extends org.eclipse.jface.preference.PreferencePage
                                                implements IWorkbenchPreferencePage, SelectionListener
{
  // Trivial methods
  @Override
  public void widgetSelected(SelectionEvent e) {}

  @Override
  public void widgetDefaultSelected(SelectionEvent e) {}

  @Override
  public void init(IWorkbench workbench) {}

  @Override
  protected Control createContents(Composite parent)
  {
    // The two-column grid puts the combo across both columns, the table in column one spanning
    // three rows, and the Add and Remove buttons stacked in column two beside it.
    Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
    body.setLayout(new GridLayout(2, false));
    body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    _combo = new Combo(body, SWT.READ_ONLY);
    _combo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
    Composite table_compo = new Composite(body, SWT.NONE);
    table_compo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
    // Setup the table viewer
    _table_viewer = new TableViewer(table_compo, SWT.MULTI | SWT.FULL_SELECTION);
    _table_viewer.getTable().setHeaderVisible(true);
    TableColumnLayout table_layout = new TableColumnLayout();
    // `TableColumnLayout` sizes the columns only when it is the layout of a composite that holds
    // just the table; the three weights of 1 give each column a third of the width.
    table_compo.setLayout(table_layout);
    // Create a column for each of source / destination / rule type (exact vs. regexp)
    TableColumn source = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    source.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"));
    table_layout.setColumnData(source, new ColumnWeightData(1, true));
    TableColumn destination = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    destination.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"));
    table_layout.setColumnData(destination, new ColumnWeightData(1, true));
    TableColumn rule_type = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
    rule_type.setText(TextFactory.getText("Type"));
    table_layout.setColumnData(rule_type, new ColumnWeightData(1, true));
    // Column properties, content/label providers and always modifiable
    _table_viewer.setColumnProperties(new String[] {SOURCE, DESTINATION, TYPE});
    _table_viewer.setContentProvider(new ContentProvider());
    _table_viewer.setLabelProvider(new LabelProvider());
    // The input object is never read, because `getElements` ignores it and asks for the family
    // named by the combo; setting it is what lets the viewer start asking for content.
    _table_viewer.setInput(this);
    _table_viewer.setCellModifier(new ICellModifier() {
      @Override
      public boolean canModify(Object element, String property)
      {
        return true;
      }

      @Override
      public Object getValue(Object element, String property)
      {
        // `getValue` gets the rule itself, while `modify` below may get the table `Item` wrapping
        // it, which is why only `modify` unwraps.
        EquivalencyRule rule = (EquivalencyRule)element;
        if (SOURCE.equals(property))
        {
          return rule.getSourceValue();
        }
        if (DESTINATION.equals(property))
        {
          return rule.getDestinationValue();
        }
        if (TYPE.equals(property))
        {
          // The integer is the index into the combo editor's items, so 0 means "Exact_Match" and 1
          // means "Regular_Expression", in the order the editor is built with.
          return new Integer(rule.isRegex() ? 1 : 0);
        }
        // Only the three keys passed to `setColumnProperties` can reach this method, so any other
        // property name is an error.
        throw new IllegalArgumentException("Didn't recognize: " + property);
      }

      @Override
      public void modify(Object element, String property, Object value)
      {
        // JFace may hand `modify` the `TableItem` rather than the element, so the rule is taken
        // from its data.
        if (element instanceof Item)
        {
          element = ((Item)element).getData();
        }
        EquivalencyRule rule = (EquivalencyRule)element;
        if (SOURCE.equals(property))
        {
          rule.setSourceValue((String)value);
        }
        if (DESTINATION.equals(property))
        {
          rule.setDestinationValue((String)value);
        }
        if (TYPE.equals(property))
        {
          // For example, picking "Regular_Expression" gives index 1, which sets regex to true, and
          // index 0 sets it back to exact match.
          rule.setRegex(((Integer)value).intValue() != 0);
        }
        // A full refresh is needed, because `isLabelProperty` returns false and so the viewer
        // would not relabel the row on its own.
        _table_viewer.refresh();
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }
    });
    // Editors
    ComboBoxCellEditor combo_editor = new ComboBoxCellEditor(_table_viewer.getTable(), new String[] {
        TextFactory.getText("Exact_Match"), TextFactory.getText("Regular_Expression")
    });
    _table_viewer.setCellEditors(new CellEditor[] {
        new TextCellEditor(_table_viewer.getTable()),
        new TextCellEditor(_table_viewer.getTable()), combo_editor
    });
    // Add / delete buttons
    Button add = new Button(body, SWT.NONE);
    add.setText(TextFactory.getText("Add"));
    add.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    Button remove = new Button(body, SWT.NONE);
    remove.setText(TextFactory.getText("Remove"));
    remove.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    // Add all the current field families, and also those contributed by runtime field
    // assignment detector contributions
    HashSet<String> families = new HashSet<String>(_context.getEquivalencyContext().getFamilies());
    // The set merges the families that already have rules with those each detector reports, so a
    // family named by both sources appears only once.
    for (FieldAssignmentDetector fad : _context.getAssignmentDetectorList())
    {
      families.addAll(fad.getFieldEquivalencyFamilies());
    }
    // Make a predictable order
    ArrayList<String> sorted_families = new ArrayList<String>(families);
    // Sorting gives the combo a stable order, since the `HashSet` iteration order is arbitrary.
    Collections.sort(sorted_families);
    for (String s : sorted_families)
    {
      _combo.add(s);
    }
    // With no families the combo stays empty and nothing is selected.
    if (_combo.getItemCount() > 0)
    {
      _combo.select(0);
    }
    // Listeners
    _combo.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        _table_viewer.refresh();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    add.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The new rule goes into the family shown in the combo, uses the column headings as
        // placeholder source and destination text, and starts as an exact match.
        EquivalencyRule rule = _context.getEquivalencyContext().addRule(
            _combo.getText(),
            TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"),
            TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"),
            false);
        _table_viewer.refresh();
        // Selecting the new row shows the user where it landed so it can be edited at once.
        _table_viewer.setSelection(new StructuredSelection(rule));
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    remove.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The table allows multiple selection, so every selected rule is removed before a single
        // refresh.
        StructuredSelection sel = (StructuredSelection)_table_viewer.getSelection();
        for (Object o : sel.toArray())
        {
          _context.getEquivalencyContext().removeRule((EquivalencyRule)o);
        }
        _table_viewer.refresh();
        ASMPreferencePageFamily.getInstance().setDirty(FieldNameEquivalencyPreferencePage.this);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    // This first refresh happens after the combo has its initial selection, so the table opens on
    // the first family's rules.
    _table_viewer.refresh();
    return body;
  }

  @Override
  public boolean performOk()
  {
    // The context is saved before ASM is run, so that the run works from the rules just saved.
    _context.saveEquivalencyContext();
    ASMPreferencePageFamily.getInstance().runASM(this);
    return true;
  }

  // A quick content provider: the rules of the family selected in the combo
  private class ContentProvider implements IStructuredContentProvider
  {
    @Override
    public void dispose() {}

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

    @Override
    public Object[] getElements(Object inputElement)
    {
      // Reading the combo on each call is what ties the table to the combo; the combo listener
      // only has to call refresh.
      return _context.getEquivalencyContext().getFamily(_combo.getText()).toArray();
    }
  }

  // A label provider
  private class LabelProvider implements ITableLabelProvider
  {
    @Override
    public void addListener(ILabelProviderListener listener)
    {}

    @Override
    public void dispose() {}

    @Override
    public boolean isLabelProperty(Object element, String property)
    {
      // Returning false makes the viewer rebuild labels only on a full refresh.
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {}

    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      EquivalencyRule eq = (EquivalencyRule)element;
      if (columnIndex == 0)
      {
        return eq.getSourceValue();
      }
      if (columnIndex == 1)
      {
        return eq.getDestinationValue();
      }
      if (columnIndex == 2)
      {
        return eq.isRegex() ? TextFactory.getText("Regular_Expression")
                            : TextFactory.getText("Exact_Match");
      }
      // Only three columns exist, so any other index gets no text.
      return null;
    }
  }

  // Member data
  private FieldAssignmentDetectorContext _context = new FieldAssignmentDetectorContext();
  // UI stuff
  private TableViewer _table_viewer;
  private Combo _combo;
  // Columns
  private static final String SOURCE = "source";
  /**
   * These keys name columns only within this page; they are not shown to the user.
   */
  private static final String DESTINATION = "destination";
  private static final String TYPE = "type";
  public static final String ID =
      "com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage";
}
