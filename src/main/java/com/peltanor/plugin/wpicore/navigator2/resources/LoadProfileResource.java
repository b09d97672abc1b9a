/*
 * Presents a load profile as a navigator element that opens in either the load-test configuration
 * editor or the baseline report editor. Deleting removes the profile and then each load test
 * result whose parent is that profile, returning those result wrappers as the undo token. Restore
 * re-adds the profile and then restores each result from that token. Identity is the wrapped
 * profile object, renaming touches only the profile, and no beneficiaries are reported.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class LoadProfileResource extends NavigatorResource<List<LoadtestResultResource>> {

  private Repository _repository;
  private LoadProfile _profile;

  public LoadProfileResource(Repository repository, LoadProfile profile) {
    _repository = repository;
    _profile = profile;
  }

  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (! o.getClass().equals(getClass())) {
      return false;
    }

    LoadProfileResource other = (LoadProfileResource) o;
    // Reference equality on the profile; hashCode uses identityHashCode to match.
    return _profile == other._profile;
  }

  public int hashCode() {
    return getClass().hashCode() ^ System.identityHashCode(_profile);
  }

  public OpenWith defaultEditor() {
    return OpenWith.LOAD_PROFILE_EDITOR;
  }

  public boolean open(OpenWith open_with) {
    try {
      switch (open_with) {
        case LOAD_PROFILE_EDITOR:
          // This branch returns at once while BASELINE_REPORT breaks and returns true below; both
          // paths give the same result.
          EditorManager.getInstance().openLoadtestConfigEditor(_repository, _profile, false);
          return true;
        case BASELINE_REPORT:
          EditorManager.getInstance().openBaselineReportEditor(_repository, _profile);
          break;
        default:
          return false;
      }
      return true;
    } catch (PartInitException e) {
      Debug.log.out("Couldn't open editor - ", e);
      return false;
    }
  }

  public IEditorPart findEditor(IWorkbenchPage page) {
    // The configuration editor is looked up first and the baseline report editor only if none is
    // found, both keyed by repository path and profile name.
    IEditorPart result = page.findEditor(new LoadtestConfigEditorInput(_repository.getFilePath(), _profile.getName()));

    if (result == null) {
      result = page.findEditor(new BaselineReportEditorInput(_repository.getFilePath(), _profile.getName()));
    }

    return result;
  }

  public boolean canOpen(OpenWith open_with) {
    switch (open_with) {
      case LOAD_PROFILE_EDITOR:
      case BASELINE_REPORT:
        return true;
      default:
        return false;
    }
  }

  public NavigatorTreeElementType getType() {
    return NavigatorTreeElementType.LOAD_PROFILE;
  }

  public Object getObject() {
    return _profile;
  }

  public Serializable getCopy() {
    try {
      // A deep clone is used as the copy; if cloning is unsupported, the failure is logged and the
      // copy is null.
      return (LoadProfile) _profile.deepClone();
    } catch (CloneNotSupportedException e) {
      Debug.log.out(" - ", e);
      return null;
    }
  }

  public List<LoadtestResultResource> delete() {
    // Results are collected before anything is removed, so the same list both drives the deletions
    // below and serves as the token that restore needs.
    List<LoadtestResultResource> undelete_token = getAssociatedLoadtestResults();

    _repository.removeProfile(_profile);

    for (LoadtestResultResource result : undelete_token) {
      result.delete();
    }

    return undelete_token;
  }

  public List<LoadtestResultResource> getAssociatedLoadtestResults() {
    List<LoadtestResultResource> associates = new ArrayList<LoadtestResultResource>();

    for (LoadtestResult result : _repository.getTestResultList()) {
      // Matches by reference to this profile object, not by name.
      if (result.getParentProfile() == _profile) {
        associates.add(new LoadtestResultResource(_repository, result));
      }
    }
    return associates;
  }

  public void restore(List<LoadtestResultResource> undelete_token) {
    // The profile is added back before its results, the reverse of the order in delete.
    _repository.addProfile(_profile);

    for (LoadtestResultResource result : undelete_token) {
      // Each result is restored with a null token, which assumes LoadtestResultResource needs no
      // token of its own.
      result.restore(null);
    }
  }

  public String getName() {
    return _profile.getName();
  }

  public SortOrder getSortOrder() {
    return getMetadata().isNew() ? SortOrder.NEWLY_CREATED : SortOrder.WITHOUT_TIMESTAMP;
  }

  public ResourceMetadata getMetadata() {
    return _profile.getMetadata();
  }

  /**
   * @see com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource#beneficiaries()
   */
  public NavigatorSelection beneficiaries() {
    // No dependents are reported for a profile, unlike datasets, which list the test cases that
    // use them.
    return new NavigatorSelection(Collections.EMPTY_SET);
  }

  public void setName(String new_name, boolean rename_references) {
    // rename_references is ignored; only the profile's own name changes.
    _profile.setName(new_name);
  }

  public List<String> getRelatedNames() {
    ArrayList<String> result = new ArrayList<String>();

    for (LoadProfile lp : _repository.getProfileList()) {
      result.add(lp.getName());
    }

    return result;
  }

  public ISelection getSelection() {
    return new LoadProfileSelection(_profile, _repository, "NavigatorView2");
  }

  public HTTPTestCase getTestcase() {
    return null;
  }

  public SteppedTestcase getBrowserTestcase() {
    return null;
  }

  public DataSet getDataset() {
    return null;
  }

  public LoadProfile getLoadProfile() {
    return _profile;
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

    result.append(_profile.getName());
    result.append("\n\n");
    // The duration is estimated from the profile's whole plan and formatted by DateUtil, followed
    // on the next line by the test plan's string form.
    result.append(TextFactory.getText("Duration:")).append(" ").append(DateUtil.toDurationString(_profile.estimateTotalDuration(), 1));
    result.append("\n");
    result.append(_profile.getTestPlan().toString());

    return result.toString();
  }

  /**
   * Wraps every profile in the repository, in the order getProfileList returns them.
   */
  public static List<LoadProfileResource> getAllLoadProfiles(Repository repository) {
    List<LoadProfileResource> results = new ArrayList<LoadProfileResource>();

    for (LoadProfile profile : repository.getProfileList()) {
      results.add(new LoadProfileResource(repository, profile));
    }

    return results;
  }
}
