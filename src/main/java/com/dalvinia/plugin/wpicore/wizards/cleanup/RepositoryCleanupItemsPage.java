/*
 * A wizard page that stacks the given CleanupSelectors in a scrolled form and gathers what the
 * user selected in them. createControl first builds the widgets of every selector and measures the
 * form body. It then attaches one shared expansion listener that raises the form's minimum height,
 * and initialises each selector. getSelectedEntries concatenates the selectors' picks in array
 * order.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

class RepositoryCleanupItemsPage extends WizardPage {
  public RepositoryCleanupItemsPage(WptRepository repo, HTTPTestCase testcase, FormToolkitCreator ftc, CleanupSelector[] selectors){
    super("RepositoryCleanupItems", TextFactory.getText("RepositoryBackupPage.title"), null);
    
    // repo and ftc must be non-null or Assert fails. selectors is not checked here, but
    // createControl needs a non-null array.
    Assert.isNotNull(repo);
    _repo=repo;
    _pruning=testcase;
    
    Assert.isNotNull(ftc);
    _toolkit_factory=ftc;
    
    _cleanup_selectors=selectors;

    setMessage(TextFactory.getText("RepositoryCleanupItemsPage.message"));
    setDescription(TextFactory.getText("RepositoryCleanupItemsPage.description"));
  } // end RepositoryCleanupItemsPage(WptRepository,HTTPTestCase,FormToolkitCreator,CleanupSelector[])

  @Override
  public void createControl(Composite parent) {
    FormToolkit toolkit=_toolkit_factory.getToolkit();
    toolkit.setBackground(parent.getBackground());
    final ScrolledForm form=toolkit.createScrolledForm(parent);
    parent=form.getBody();
    parent.setLayout(new GridLayout(1, false));
    int base_height;
    // Every selector's widgets must exist before any initOptions call below, because initOptions
    // hooks into another selector's list.
    for (int si=0 ; si < _cleanup_selectors.length ; si++){
      _cleanup_selectors[si].createControls(parent, toolkit);
    } // for (int si ...)

    // Measured while every expander is still collapsed, giving the floor for the form's minimum
    // height.
    base_height=parent.computeSize(-1, -1).y;
    IExpansionListener resizer=new ExpansionAdapter(){
      @Override
      public void expansionStateChanged(ExpansionEvent evt){
        int height=base_height;
        for (CleanupSelector cs : _cleanup_selectors)
          if (cs.isExpanded()) height+=cs._entry_names.getItemHeight() * 5;
        form.setMinHeight(height);
        form.layout(true, true);
      } // end expansionStateChanged(ExpansionEvent)
    };
    // Runs in reverse, so a selector placed after the selector it depends on registers its
    // listener first. The dependency's later reset then rebuilds it.
    for (int si=_cleanup_selectors.length ; --si >=0  ;){
      _cleanup_selectors[si].addExpansionListener(resizer);
      _cleanup_selectors[si].initOptions();
    } // for (int si ...)
    form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    form.setExpandVertical(true);
    setControl(form);
  } // end createControl(Composite)
  
  
  /**
   * Get the user selected entries - counting on the fact that content cannot be removed
   * via a checkbox if the underlying HTTPTestCase is removed.
   * Entries are provided in the order of the CleanupSelectors.
   * @return the list of CleanupEntry objects selected for purging by the user.
   */
  public List<CleanupEntry> getSelectedEntries(){
    // 100 is only the starting capacity; the list grows as needed.
    List<CleanupEntry> results=new ArrayList<CleanupEntry>(100);
    for (CleanupSelector selector : _cleanup_selectors) 
      results.addAll(selector.getSelectedEntries());
    return results;
  } // end getSelectedEntries()
  
  /**
   * Package-visible; the resizer reads each selector's _entry_names through this array.
   */
  CleanupSelector[] _cleanup_selectors=null;
  
  private final WptRepository _repo;
  private final HTTPTestCase _pruning;
  private final FormToolkitCreator _toolkit_factory;
} // end class RepositoryCleanupItemsPage
