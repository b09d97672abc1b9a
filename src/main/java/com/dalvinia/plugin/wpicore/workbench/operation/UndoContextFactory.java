/*
 * Builds the undo contexts that tie editing operations to repository data. Testcases, data sets,
 * load profiles and load test results each get their own context type, and the repository gets one
 * of its own. createRepositoryElementContext picks the factory by the element's runtime type.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;

public class UndoContextFactory
{
  public static RepositoryElementUndoContext createTestcaseContext(ITestcase testcase, Repository repo) {
    return new StandardRepositoryElementUndoContext(testcase, repo);
  }


  public static RepositoryElementUndoContext createDataSetContext(DataSet dataset, Repository repo) {
    return new StandardRepositoryElementUndoContext(dataset, repo);
  }


  /**
   * Despite the get prefix, this builds a new context object on every call.
   */
  public static RepositoryUndoContext getRepositoryContext(Repository repo) {
    return new RepositoryUndoContext(repo);
  }


  public static LoadProfileUndoContext createLoadProfileContext(LoadProfile profile, Repository repo) {
    return new LoadProfileUndoContext(profile, repo);
  }


  public static LoadTestResultUndoContext createLoadTestResultContext(LoadtestResult result, Repository repo) {
    return new LoadTestResultUndoContext(result, repo);
  }


  public static IUndoContext createRepositoryElementContext(Object element, Repository repo) {
    // The checks run in this order, so an element of more than one listed type gets the first
    // matching context.
    if (element instanceof ITestcase)
      return createTestcaseContext((ITestcase)element, repo);
    else if (element instanceof LoadProfile)
      return createLoadProfileContext((LoadProfile)element, repo);
    else if (element instanceof LoadtestResult)
      return createLoadTestResultContext((LoadtestResult)element, repo);
    else if (element instanceof DataSet)
      return createDataSetContext((DataSet)element, repo);
    else {
      // Unknown types are logged and still get a usable context rather than an exception.
      Debug.log.out("UndoContextFactory - unrecognized repository element type: "+element.getClass());

      ObjectUndoContext context = new ObjectUndoContext(element);
      // Adding the repository context as a match makes this plain object context also match that
      // repository context.
      context.addMatch(getRepositoryContext(repo));

      return context;
    }
  }
}
