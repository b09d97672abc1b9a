/*
 * Works over a repository's items only through its list getters and add methods, so the behaviour
 * of the add methods (such as listener notifications) decides what else happens. copyContents is
 * how RepositorySaveOperation writes a repository into a repository of the other file format.
 * createNewLoadProfile builds a named load configuration from a selection of testcases and adds it
 * to the repository.
 */
package com.dalvinia.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.NameManager;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * Operations over a repository's items: copying a whole content into another repository and
 * creating a load configuration for testcases.
 */
public class RepositoryTools
{
  /** Adds every item of {@code from} to {@code to}. */
  public static void copyContents(Repository from, Repository to)
  {
    // Items are added kind by kind, each kind in its list order: testcases, browser testcases,
    // datasets, load configurations, then load-test results.
    for (HTTPTestCase testcase : from.getTestcaseList())
      to.addTestcase(testcase);
    for (SteppedTestcase testcase : from.getBrowserTestcaseList())
      to.addBrowserTestcase(testcase);
    for (DataSet dataset : from.getDatasetList())
      to.addDataset(dataset);
    for (LoadProfile profile : from.getProfileList())
      to.addProfile(profile);
    for (LoadtestResult result : from.getTestResultList())
      to.addLoadtestResult(result);
  }

  /**
   * A load configuration with a new name (from the default name), holding one entry per HTTP
   * testcase given, added to the repository.
   */
  public static LoadProfile createNewLoadProfile(Repository repository, Collection<? extends ITestcase> testcases)
  {
    List<String> names = new ArrayList<String>();
    // Every existing configuration name is collected so that NameManager.synthesizeName can avoid
    // all of them.
    for (LoadProfile profile : repository.getProfileList())
      names.add(profile.getName());
    LoadProfile profile = new LoadProfile(NameManager.synthesizeName(LoadProfile.getDefaultName(), names));
    // Only HTTP testcases get an entry; browser testcases and any other ITestcase are skipped, so
    // a selection with none of them gives an empty configuration that is still added.
    for (ITestcase testcase : testcases)
      if (testcase instanceof HTTPTestCase)
        profile.add(new LoadProfileEntry((HTTPTestCase) testcase));
    repository.addProfile(profile);
    return profile;
  }
}
