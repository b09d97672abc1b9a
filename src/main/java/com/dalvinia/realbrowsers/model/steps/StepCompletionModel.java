/*
 * Decides when a replayed step counts as complete, as a Condition that can be checked against the
 * browser. The mode picks the test in isSatisfied, and only CONDITION consults the wrapped
 * condition; getDescription follows the same split.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * When a step is complete: a condition the replay waits for after the step's action. Its mode
 * says which; for {@link StepCompletionMode#CONDITION} it holds when the wrapped condition holds.
 */
public class StepCompletionModel extends Condition
{
    public StepCompletionModel(StepCompletionMode mode, Condition condition)
    {
        _mode = mode;
        _condition = condition;
    }

    public static StepCompletionModel none()
    {
        return new StepCompletionModel(StepCompletionMode.NONE, null);
    }

    public StepCompletionMode getMode()
    {
        return _mode;
    }

    public Condition getCondition()
    {
        return _condition;
    }

    @Override
    public boolean isSatisfied(RealBrowser browser)
    {
        // NONE falls to the default and is met at once; PAGE_LOAD is met as soon as the browser
        // reports any URL; CONDITION with no condition set is treated as met.
        switch (_mode)
        {
            case PAGE_LOAD:
                return browser.getUrl() != null;
            case CONDITION:
                return _condition == null || _condition.isSatisfied(browser);
            default:
                return true;
        }
    }

    @Override
    public String getDescription()
    {
        return _mode == StepCompletionMode.CONDITION && _condition != null ? _condition.getDescription() : _mode.name();
    }

    private static final long serialVersionUID = 1L;

    private final StepCompletionMode _mode;
    private final Condition _condition;
}
