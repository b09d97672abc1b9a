/*
 * Builds a new repository at the target file holding the result and, when the result has a
 * profile, that profile, each distinct testcase of its entries and the datasets they reference in
 * the source repository. It then saves everything with one save call.
 */
package com.dalvinia.commandline;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * Saves one load test result into a new repository file of its own, with what it needs to be
 * opened elsewhere: its load profile, the profile's testcases, and the datasets they use (taken
 * from the repository the result came from).
 */
public class TestResultSaver
{
    public TestResultSaver(Repository source, LoadtestResult result, File target)
    {
        _source = source;
        _result = result;
        _target = target;
    }

    public void execute() throws IOException
    {
        WptRepository repo = new WptRepository(_target);
        repo.addLoadtestResult(_result);
        // A result without a parent profile is saved on its own, with no testcases or datasets.
        LoadProfile profile = _result.getParentProfile();
        if (profile != null)
        {
            repo.addProfile(profile);
            // Several entries can share a testcase; the set (equals and hashCode) adds each
            // testcase only once.
            Set<ITestcase> added = new HashSet<ITestcase>();
            for (LoadProfileEntry entry : profile.getEntries())
            {
                ITestcase testcase = entry.getITestcase();
                // Entries without a testcase are skipped.
                if (testcase == null || !added.add(testcase))
                    continue;
                // Browser testcases are stored as stepped testcases. Every other testcase is cast
                // to HTTPTestCase, so any other type makes the cast throw.
                if (testcase instanceof BrowserTestcase)
                    repo.addBrowserTestcase((SteppedTestcase) testcase);
                else
                    repo.addTestcase((HTTPTestCase) testcase);
            }
            // Datasets are located in the source repository, the only place the profile's
            // testcases name them from.
            for (DataSet dataset : DataSetUsageLocator.findReferencedDatasets(_source, profile))
                repo.addDataset(dataset);
        }
        // Only this call writes the repository file, after everything has been added.
        repo.save();
    }

    private final Repository _source;
    private final LoadtestResult _result;
    private final File _target;
}
