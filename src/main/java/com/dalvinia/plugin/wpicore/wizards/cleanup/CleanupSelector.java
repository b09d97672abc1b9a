/*
 * Builds and drives one group of the cleanup page: a check box, and below it a collapsible
 * multi-select list of entries supplied by a CleanupEntrySet. createControls must run before any
 * other method that touches the widgets. After that, initOptions loads the entries through reset,
 * and if the set names a selector it depends on, it reloads this list whenever that selector's
 * list selection changes. The box and the list keep each other in step: ticking the box applies
 * the set's default range or clears the list, and any list selection sets the box to whether
 * anything is selected. getSelectedEntries maps selected list indices back to the loaded entries.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;

class CleanupSelector {

  public CleanupSelector(CleanupEntrySet entryset) {
    // The title pattern is filled in later by resetExpanderText with the selected count and the
    // default-range count.
    _title_format=new MessageFormat(TextFactory.getText(entryset.getEntryNameKey()));
    _entryset=entryset;
  }
  
  public void createControls(Composite parent, FormToolkit toolkit){
    int base_height;
    _enable_prune=new Button(parent, SWT.CHECK);
    _enable_prune.setText(TextFactory.getText(_entryset.getButtonTextKey()));
    _enable_prune.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    _enable_prune.addSelectionListener(new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent evt) {
        // The handler detaches itself so it cannot run again while restoreSelection works, and the
        // finally block reattaches it even if restoreSelection throws.
        _enable_prune.removeSelectionListener(this);
        try {
          restoreSelection();
        } finally {
          _enable_prune.addSelectionListener(this);
        } // end finally
      } // end widgetSelected(SelectionEvent)
    });
    
    _entry_composite=toolkit.createExpandableComposite(parent, ExpandableComposite.TWISTIE|ExpandableComposite.COMPACT);
    _entry_names=new List(_entry_composite, SWT.BORDER|SWT.V_SCROLL|SWT.MULTI);
    _entry_composite.setClient(_entry_names);
    _entry_names.addSelectionListener(new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent evt){
        // After every list selection change, the title counts are refreshed, and the box is ticked
        // only when at least one item is selected.
        resetExpanderText();
        _enable_prune.setSelection(_entry_names.getSelectionCount() > 0);
      } // end widgetSelected(SelectionEvent)
    });

    GridData expander_layout = new GridData(SWT.FILL, SWT.FILL, true, false);
    expander_layout.horizontalIndent=20;
    // base_height is the collapsed size of the expander and serves as the floor for minimumHeight
    // in both states.
    base_height=_entry_composite.computeSize(-1, -1).y;
    expander_layout.minimumHeight=base_height;
    _entry_composite.setLayoutData(expander_layout);
    _entry_composite.addExpansionListener(new SectionLayoutCollapser(){
      @Override
      protected void resetLayoutData(ExpansionEvent evt, GridData layout_data) {
        // When expanded, the minimum height grows by four list rows: a base of 24 with an item
        // height of 18 gives 24 + 72 = 96. Collapsing returns it to the base.
        int height=base_height;
        if (evt.getState()) 
          height+=(_entry_names.getItemHeight() * 4);
        layout_data.minimumHeight=height;
        super.resetLayoutData(evt, layout_data);
      }
    });
  }
  
  void resetExpanderText() {
    // {0} is filled with the number of selected list items and {1} with the length of the set's
    // default range, or 0 when the set gives none.
    Point default_selection=_entryset.getDefaultSelectedEntries(_entries);
    _entry_composite.setText(_title_format.format(new Object[]{
        _entry_names.getSelectionCount(), 
        default_selection == null ? 0 : default_selection.y}));
  }
  
  /**
   * Specifies selection listener to call back after the status of 
   * this CleanupSelector changes.
   */
  public void addSelectionListener(SelectionListener listener){_entry_names.addSelectionListener(listener);}
  public void removeSelectionListener(SelectionListener listener){_entry_names.removeSelectionListener(listener);}

  /**
   * Specifies expansion listener to call back after the expansion status of this 
   * CleanupSelector changes.
   */
  public void addExpansionListener(IExpansionListener listener){_entry_composite.addExpansionListener(listener);}
  public void removeExpansionListener(IExpansionListener listener){_entry_composite.removeExpansionListener(listener);}

  /**
   * Return true iff CleanupSelector hierachy entry is expanded.
   */
  boolean isExpanded(){return _entry_composite.isExpanded();}
  
  /**
   * Reload the entries from the entry set and clear the selection.
   */
  public void reset(){
    // Clearing the box first makes the restoreSelection call below empty the list rather than
    // apply defaults, so a rebuilt list starts unselected.
    _enable_prune.setSelection(false);
    _entries=_entryset.getEntries();
    String[] names=new String[_entries.size()];
    for (ListIterator<CleanupEntry> li=_entries.listIterator() ; li.hasNext() ;){
      // nextIndex is read before next(), so each name lands at the same index as its entry in
      // _entries.
      names[li.nextIndex()]=li.next().toString();
    }
    _entry_names.setItems(names);
    // restoreSelection also fires a Selection event, which refreshes the title and notifies
    // listeners added through addSelectionListener, including any dependent selector.
    restoreSelection();
    // An empty entry list disables the box, the list and the expander together.
    _enable_prune.setEnabled(_entry_names.getItemCount()>0);
    _entry_names.setEnabled(_entry_names.getItemCount()>0);
    _entry_composite.setEnabled(_entry_names.getItemCount()>0);
  }
  public void initOptions(){
    CleanupSelector dependancy=_entryset.getDependantSelector();
    if (dependancy != null) {
      // This listens on the other selector's list. Every selection there, including the synthetic
      // event from its restoreSelection, rebuilds this selector and clears its selection.
      dependancy._entry_names.addSelectionListener(new SelectionAdapter(){
        @Override
        public void widgetSelected(SelectionEvent evt){
          reset();
        } // end widgetSelected(SelectionEvent)
      });
    }
    reset();
  }
  void restoreSelection(){
    // If the box is ticked but the set has no default range, the selection is left as it is. If
    // that selection is empty, the event below then unticks the box.
    if (_enable_prune.getSelection())
      restoreDefaultSelection();
    else 
      _entry_names.setSelection(new int[0]);
    // SWT does not send Selection events for programmatic setSelection calls, so one is built and
    // sent by hand to keep the title, the box and the dependents in step.
    Event e=new Event();
    e.type=SWT.Selection;
    e.display=_entry_names.getDisplay();
    e.widget=_entry_names;
    _entry_names.notifyListeners(e.type, e);
  }
  
  /**
   * Select the default range of entries, if there is one.
   */
  private void restoreDefaultSelection() {
    Point pt=_entryset.getDefaultSelectedEntries(_entries);
    // A null range or a count of zero or less leaves the current selection untouched.
    if (pt != null && pt.y > 0){
      int[] selection=new int[pt.y];
      // Selects pt.y consecutive indices starting at pt.x; for example, Point(2, 3) selects {2, 3,
      // 4}.
      for (int index=0 ; index < selection.length ; index++) selection[index]=index + pt.x;
      _entry_names.setSelection(selection);
    } // end if (...)
  } // end restoreDefaultSelection()


  /**
   * Get the selected entries. 
   * @return the selected CleanupEntry list, otherwise empty list if none.
   */
  public java.util.List<CleanupEntry> getSelectedEntries() {
    // Before the first reset loads any entries, the result is an empty list.
    if (_entries == null) return Collections.emptyList();
    ArrayList<CleanupEntry> results=new ArrayList<CleanupEntry>(_entries.size());
    for (ListIterator<CleanupEntry> li=_entries.listIterator() ; li.hasNext() ;){
      CleanupEntry entry=li.next();
      // previousIndex after next() is the index of the entry just returned, and it is checked
      // against the list's selection.
      if (_entry_names.isSelected(li.previousIndex()))
        results.add(entry);
    }
    return results;
  } // end getSelectedEntries()

  Button _enable_prune=null;
  /**
   * Package-visible so RepositoryCleanupItemsPage can read the item height, and so a dependent
   * selector can listen on this list in initOptions.
   */
  List _entry_names=null;

  private ExpandableComposite _entry_composite=null;
  /**
   * Parallel by index to the list items; null until the first reset.
   */
  private java.util.List<CleanupEntry> _entries=null;

  private final CleanupEntrySet _entryset;

  private final MessageFormat _title_format;
}
