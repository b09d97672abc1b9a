/*
 * Adds to the common testcase contract what browser replay needs: the step tree through
 * ToSteppedTestcase, whether each repeat starts a fresh browser, and the datasources to prepare.
 */
package com.dalvinia.realbrowsers.model.testcase;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** A testcase replayed in a real browser. */
public interface BrowserTestcase extends ITestcase, ToSteppedTestcase
{
    boolean isUseNewBrowserForEachRepeat();

    void setUseNewBrowserForEachRepeat(boolean use);

    /** Adds the datasources the testcase reads. */
    void getDatasources(Collection<DataSource<RealBrowser>> sources);
}
