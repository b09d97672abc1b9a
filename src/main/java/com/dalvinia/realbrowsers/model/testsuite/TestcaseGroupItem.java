/*
 * Pairs a testcase with its repository for a group, and names through GroupType which testcases a
 * group takes from a repository.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

/** One testcase of a testcase group, with the repository it is in. */
public class TestcaseGroupItem
{
    /** Which testcases of a repository a group takes. */
    public enum GroupType
    {
        /**
         * ALL takes both HTTP and browser testcases.
         */
        ALL, HTTP, BROWSER
    }

    public TestcaseGroupItem(Repository repository, ITestcase testcase)
    {
        _repository = repository;
        _testcase = testcase;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    public ITestcase getTestcase()
    {
        return _testcase;
    }

    private final Repository _repository;
    private final ITestcase _testcase;
}
