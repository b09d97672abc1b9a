/*
 * Checks each dataset in the list against this testcase alone, passing an empty second list to
 * isInUse. A dataset is changed only when it is in use and holds one of the two adjustable
 * lifespans; every other dataset keeps its lifespan.
 */
package com.webperfcenter.trainer.command;

import com.webperfcenter.command.Command;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.Collections;
import java.util.List;

/**
 * Fits the lifespan of the datasets a testcase uses to its user-state reset: a user who is reset
 * after each loop or testcase takes a new row each time (testcase lifespan), one who is never
 * reset keeps the row (virtual user lifespan). Page and single-use lifespans are left alone.
 */
public class AdjustDataSetLifespanCommand implements Command
{
    public AdjustDataSetLifespanCommand(HTTPTestCase testcase, List<DataSet> datasets)
    {
        _testcase = testcase;
        _datasets = datasets;
    }

    public void execute()
    {
        // A reset happens when either keep flag is false: keep after loop true but after testcase
        // false still gives the testcase lifespan, and only both flags true gives the virtual user
        // lifespan.
        boolean reset = !_testcase.isKeepUserStateAfterLoop() || !_testcase.isKeepUserStateAfterTestcase();
        int lifespan = reset ? DataSet.LIFESPAN_TESTCASE : DataSet.LIFESPAN_VIRTUAL_USER;
        for (DataSet dataset : _datasets)
        {
            int current = dataset.getLifespan();
            if ((current == DataSet.LIFESPAN_TESTCASE || current == DataSet.LIFESPAN_VIRTUAL_USER)
                && DataSetUsageLocator.isInUse(dataset, Collections.singletonList(_testcase), Collections.emptyList()))
                dataset.setLifespan(lifespan);
        }
    }

    private final HTTPTestCase _testcase;
    private final List<DataSet> _datasets;
}
