/*
 * Presents one dataset from a repository as a navigator tree element whose identity is the wrapped
 * dataset object itself. The dataset editor is the only editor it opens. Deleting removes the
 * dataset from the repository and restore adds the same object back, with no undo token needed.
 * Test cases that use the dataset are found by scanning every HTTP and browser test case through
 * DataSetUsageLocator. That scan drives both the rename path, which can rewrite those references
 * before the dataset takes its new name, and the usage list in the tooltip.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInput;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Wraps a dataset
 */
public class DataSetResource extends NavigatorResource<Void> {

  private Repository _repository;
  private DataSet _dataset;

  public DataSetResource(Repository repository, DataSet dataset) {
    _repository = repository;
    _dataset = dataset;
  }

  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    // Exact class comparison, so an instance of a subclass is never equal to a plain
    // DataSetResource.
    if (! o.getClass().equals(getClass())) {
      return false;
    }

    DataSetResource other = (DataSetResource) o;
    // Reference equality on the dataset: two wrappers around distinct but equal-looking datasets
    // are different elements, and hashCode agrees by using identityHashCode.
    return _dataset == other._dataset;
  }

  public int hashCode() {
    return getClass().hashCode() ^ System.identityHashCode(_dataset);
  }

  public OpenWith defaultEditor() {
    return OpenWith.DATASET_EDITOR;
  }

  public boolean canOpen(OpenWith open_with) {
    switch (open_with) {
      case DATASET_EDITOR:
        return true;
      default:
        return false;
    }
  }

  public boolean open(OpenWith open_with) {
    try {
      switch (open_with) {
        case DATASET_EDITOR:
          // The editor input is keyed by repository file path and dataset name, which lets
          // findEditor build an equal input to locate an already open editor.
          PlatformUI
          .getWorkbench()
          .getActiveWorkbenchWindow()
          .getActivePage()
          .openEditor(
              new DatasetEditorInput(_repository.getFilePath(), _dataset.getName()),
              "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor");
          break;
        default:
          return false;
      }
      // Reached only through the DATASET_EDITOR branch; a PartInitException is logged and reported
      // as false instead of being thrown.
      return true;
    } catch (PartInitException e) {
      Debug.log.out("Couldn't open dataset editor - ", e);
      return false;
    }
  }

  public IEditorPart findEditor(IWorkbenchPage page) {
    return page.findEditor(new DatasetEditorInput(_repository.getFilePath(), _dataset.getName()));
  }

  public NavigatorTreeElementType getType() {
    return NavigatorTreeElementType.DATASET;
  }

  public Object getObject() {
    return _dataset;
  }

  /**
   * The copy keeps the original's name, so any renaming of a pasted copy is left to the caller.
   */
  public Serializable getCopy() {
    return DataSet.copy(_dataset, _dataset.getName());
  }

  /**
   * Nothing is needed to undo, since restore re-adds the very same dataset object.
   */
  public Void delete() {
    _repository.removeDataset(_dataset);
    return null;
  }

  public void restore(Void v) {
    _repository.addDataset(_dataset);
  }

  public String getName() {
    return _dataset.getName();
  }

  public ResourceMetadata getMetadata() {
    return _dataset.getMetadata();
  }

  public SortOrder getSortOrder() {
    // Datasets whose metadata is flagged new sort as NEWLY_CREATED; all others sort without a
    // timestamp.
    return getMetadata().isNew() ? SortOrder.NEWLY_CREATED : SortOrder.WITHOUT_TIMESTAMP;
  }

  public NavigatorSelection beneficiaries() {
    // A set, so a test case is added at most once as far as the resources' equals allows.
    Set<NavigatorResource> resources = new HashSet<NavigatorResource>();

    // Every HTTP test case is checked, so each call costs one usage lookup per test case in the
    // repository.
    for (HTTPTestCase tc : getRepository().getTestcaseList()) {
      if (DataSetUsageLocator.findReferencedDatasets(getRepository(), tc).contains(_dataset)) {
        resources.add(new TestcaseResource(getRepository(), tc));
      }
    }

    for (SteppedTestcase tc : getRepository().getBrowserTestcaseList()) {
      // Browser test cases go through findReferencedDataset, the singular form, rather than the
      // plural method used above.
      if (DataSetUsageLocator.findReferencedDataset(getRepository(), tc).contains(getDataset())) {
        resources.add(new BrowserTestcaseResource(getRepository(), tc));
      }
    }

    return new NavigatorSelection(resources);
  }

  public void setName(String new_name, boolean rewrite_references) {
    ArrayList<HTTPTestCase> tcs = new ArrayList<HTTPTestCase>();
    ArrayList<SteppedTestcase> btcs = new ArrayList<SteppedTestcase>();

    // Rebuilds the beneficiary selection and pulls the underlying test cases back out; each
    // resource yields either an HTTP or a browser test case.
    for (NavigatorResource resource : beneficiaries().getResources()) {
      if (resource.getTestcase() != null) {
        tcs.add(resource.getTestcase());
      }

      if (resource.getBrowserTestcase() != null) {
        btcs.add(resource.getBrowserTestcase());
      }
    }

    // The rewrite reads the current name through getDataset().getName(), so it must run before
    // setName below, or the old name would already be gone.
    if (rewrite_references) {
      DataSetUsageLocator.rewriteReferencesToDataSet(
          getDataset(),
          tcs,
          btcs,
          DataSetUsageLocator.rewriteDatasetName(getDataset().getName(), new_name));
    }

    // The rename happens whether or not references were rewritten; with rewrite_references false,
    // referencing test cases are left untouched.
    _dataset.setName(new_name);
  }

  public List<String> getRelatedNames() {
    ArrayList<String> result = new ArrayList<String>();

    for (DataSet ds : _repository.getDatasetList()) {
      result.add(ds.getName());
    }

    return result;
  }

  public ISelection getSelection() {
    return new DatasetSelection(_dataset, _repository);
  }

  public HTTPTestCase getTestcase() {
    return null;
  }

  public SteppedTestcase getBrowserTestcase() {
    return null;
  }

  public DataSet getDataset() {
    return _dataset;
  }

  public LoadProfile getLoadProfile() {
    return null;
  }

  public LoadtestResult getLoadtestResult() {
    return null;
  }

  public Repository getRepository() {
    return _repository;
  }

  public boolean offerEditOptions() {
    return true;
  }

  public String getToolTipText() {
    StringBuilder result = new StringBuilder();

    result.append(getName());
    // Shows fields by rows, e.g. a dataset with 3 fields and 50 rows reads "Name (3 x 50)".
    result.append(" (").append(_dataset.getNumberFields()).append(" x ").append(_dataset.getNumberRows()).append(")");
    result.append("\n");
    result.append(TextFactory.getText("Lifespan"));
    result.append(": ");
    // The stored lifespan ID is first mapped to an index, and the descriptor text is looked up by
    // that index.
    result.append(DataSet.getLifespanDescriptorForIndex((DataSet.getLifespanIndexForID(_dataset.getLifespan()))));

    if (_dataset.isReusable()) { result.append(", "); result.append(TextFactory.getText("Reusable")); }
    if (_dataset.isSharable()) { result.append(", "); result.append(TextFactory.getText("Sharable")); }

    result.append("\n\n");

    // beneficiaries() is called afresh for each check and loop here, each time rescanning the
    // repository's test cases.
    if (beneficiaries().size() > 0) {
      result.append(TextFactory.getText("Used_by_X", new Object[] { beneficiaries().summarize(true) }));

      result.append("\n");

      // Individual user names are listed only when there are two or more; a single user appears
      // only in the summary line.
      if (beneficiaries().size() > 1) {
        for (NavigatorResource resource : (List<NavigatorResource>) beneficiaries().toList()) {
          result.append(resource.getName());
          result.append("\n");
        }
      }
    }

    // trim drops the trailing blank lines, e.g. the "\n\n" left when no test case uses the
    // dataset.
    return result.toString().trim();
  }
}
