/*
 * A placeholder navigator element that stands for a fixed tree category (test cases, browser test
 * cases, datasets, load configurations, reports, trash) rather than a stored object. It cannot be
 * opened, copied, deleted, renamed or edited, and its name and tooltip are localized texts chosen
 * by its element type. Identity is the pair of repository and type, so one placeholder exists per
 * category per repository.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class DudResource extends NavigatorResource<Void> {
  private final NavigatorTreeElementType _type;
  private final Repository _repository;

  public DudResource(Repository repository, NavigatorTreeElementType type) {
    _type = type;
    _repository = repository;
  }

  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (! o.getClass().equals(getClass())) {
      return false;
    }

    DudResource other = (DudResource) o;
    // The repository is compared by reference, so the same category header in two repositories
    // gives two unequal elements.
    return _repository == other._repository && _type == other._type;
  }

  public int hashCode() {
    // identityHashCode on the enum constant is consistent with the == comparison in equals.
    return getClass().hashCode() ^ System.identityHashCode(_repository) ^ System.identityHashCode(_type);
  }

  /**
   * No default editor; together with canOpen and open returning false, the element can never be
   * opened.
   */
  public OpenWith defaultEditor() { return null; }
  public boolean open(OpenWith open_with) { return false; }
  public boolean canOpen(OpenWith open_with) { return false; }
  public NavigatorTreeElementType getType() { return _type; }
  /**
   * With no backing object, the category type itself serves as the element's object.
   */
  public Object getObject() { return _type; }
  public IEditorPart findEditor(IWorkbenchPage page) { return null; }
  public Serializable getCopy() { return null; }
  /**
   * Deleting does nothing and returns no token, so restore has nothing to undo.
   */
  public Void delete() { return null; }
  public void restore(Void v) { }

  public String getName() {
    switch (getType()) {
      case TESTCASES:
        return TextFactory.getText("Testcases");
      case BROWSER_TESTCASES:
        return TextFactory.getText("Browser_Testcases");
      case DATASETS:
        return TextFactory.getText("Datasets");
      case LOAD_CONFIGURATIONS:
        return TextFactory.getText("Load_Configurations");
      case REPORTS:
        return TextFactory.getText("Reports");
      case TRASH:
        return TextFactory.getText("Recovered_Resources");
      default:
        // An unlisted type yields the literal text "(null)", whereas getToolTipText returns an
        // actual null for the same case.
        return "(null)";
    }
  }

  public ResourceMetadata getMetadata() { return null; }
  public SortOrder getSortOrder() { return SortOrder.WITHOUT_TIMESTAMP; }
  /**
   * Categories have no dependent resources, so usage-based features see an empty selection.
   */
  public NavigatorSelection beneficiaries() { return new NavigatorSelection(Collections.EMPTY_SET); }
  public void setName(String new_name, boolean rename_references) { }
  public List<String> getRelatedNames() { return Collections.emptyList(); }
  public ISelection getSelection() { return null; }
  public HTTPTestCase getTestcase() { return null; }
  public SteppedTestcase getBrowserTestcase() { return null; }
  public DataSet getDataset() { return null; }
  public LoadProfile getLoadProfile() { return null; }
  public LoadtestResult getLoadtestResult() { return null; }
  public Repository getRepository() { return _repository; }
  /**
   * Edit options are switched off, in line with the no-op setName and delete.
   */
  public boolean offerEditOptions() { return false; }

  public String getToolTipText() {
    switch (_type) {
      case TESTCASES:
        return TextFactory.getText("DudResource.testcases_tooltip");
      case BROWSER_TESTCASES:
        return TextFactory.getText("DudResource.real_browser_testcases_tooltip");
      case DATASETS:
        return TextFactory.getText("DudResource.datasets_tooltip");
      case LOAD_CONFIGURATIONS:
        return TextFactory.getText("DudResource.load_configurations_tooltip");
      case REPORTS:
        return TextFactory.getText("DudResource.reports_tooltip");
      case TRASH:
        return TextFactory.getText("DudResource.trash_tooltip");
      default:
        return null;
    }
  }
}
