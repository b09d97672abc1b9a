/*
 * Builds an ordered list of testcases, each paired with its repository, from single additions or a
 * whole repository filtered by type; getItems exposes it read-only.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/** Testcases replayed one after another, HTTP and browser testcases alike. */
public class TestcaseGroup
{
    public void addTestcase(Repository repository, ITestcase testcase)
    {
        _items.add(new TestcaseGroupItem(repository, testcase));
    }

    /** Adds the repository's testcases of the type: HTTP ones first, then browser ones. */
    public void addAllTestcases(Repository repository, TestcaseGroupItem.GroupType type)
    {
        // ALL takes both branches, HTTP only the first and BROWSER only the second; testcases
        // already in the group are added again.
        if (type != TestcaseGroupItem.GroupType.BROWSER)
            for (HTTPTestCase testcase : repository.getTestcaseList())
                addTestcase(repository, testcase);
        if (type != TestcaseGroupItem.GroupType.HTTP)
            for (SteppedTestcase testcase : repository.getBrowserTestcaseList())
                addTestcase(repository, testcase);
    }

    public List<TestcaseGroupItem> getItems()
    {
        // A view, not a copy: later additions show through it.
        return Collections.unmodifiableList(_items);
    }

    private final List<TestcaseGroupItem> _items = new ArrayList<TestcaseGroupItem>();
}
