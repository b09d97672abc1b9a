/*
 * Captures nine settings in its constructor and writes them to the testcase only when execute
 * runs, one setter each, in a fixed order. Nothing is checked here: the indexes are stored even
 * when the matching override flag is false, and a null name or exit condition is passed on as
 * given. Executing twice writes the same values again.
 */
package com.webperfcenter.trainer.command;

import com.webperfcenter.command.Command;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;

/**
 * Sets how a testcase is restarted and looped: its name, the restart and run-to pages, the loop
 * exit condition and whether the user state is kept after a loop and after the testcase.
 */
public class TestCaseConfigurationCommand implements Command
{
    public TestCaseConfigurationCommand(HTTPTestCase testcase, String name, boolean override_restart, int restart_index,
        boolean override_runto, int runto_index, LoopExitCondition loop_exit, boolean keep_after_loop, boolean keep_after_testcase)
    {
        _testcase = testcase;
        _name = name;
        _override_restart = override_restart;
        _restart_index = restart_index;
        _override_runto = override_runto;
        _runto_index = runto_index;
        _loop_exit = loop_exit;
        _keep_after_loop = keep_after_loop;
        _keep_after_testcase = keep_after_testcase;
    }

    /**
     * The two keep-state flags are written last; AdjustDataSetLifespanCommand chooses a lifespan
     * from exactly these two flags, so when run after this command it sees the new values.
     */
    public void execute()
    {
        _testcase.setName(_name);
        _testcase.setOverrideRestartPage(_override_restart);
        _testcase.setRestartPageIndex(_restart_index);
        _testcase.setOverrideRuntoPage(_override_runto);
        _testcase.setRuntoPageIndex(_runto_index);
        _testcase.setLoopExitCondition(_loop_exit);
        _testcase.setKeepUserStateAfterLoop(_keep_after_loop);
        _testcase.setKeepUserStateAfterTestcase(_keep_after_testcase);
    }

    private final HTTPTestCase _testcase;
    private final String _name;
    private final boolean _override_restart;
    private final int _restart_index;
    private final boolean _override_runto;
    private final int _runto_index;
    private final LoopExitCondition _loop_exit;
    private final boolean _keep_after_loop;
    private final boolean _keep_after_testcase;
}
