package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.BrowserDriver;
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
        switch (_mode)
        {
            case PAGE_LOAD:
                if (!(browser instanceof BrowserDriver))
                    return browser.getUrl() != null;
                try
                {
                    return "true".equals(((BrowserDriver)browser).executeScript(PAGE_LOADED));
                }
                catch (Exception e)
                {
                    // between two documents no script runs
                    return false;
                }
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

    /**
     * True once the page shown has loaded and stayed shown for half a second of checks: an action
     * may start leaving the page it shows a moment after it is done (a script navigating after a
     * delay), while an action that does not navigate leaves its page loaded. The page keeps when
     * its checks began until they hold.
     */
    private static final String PAGE_LOADED = "if (document.readyState != 'complete') return false;"
        + " if (!window.__wpi_load_checked) window.__wpi_load_checked = Date.now();"
        + " if (Date.now() - window.__wpi_load_checked < 500) return false;"
        + " delete window.__wpi_load_checked; return true;";

    private static final long serialVersionUID = 1L;

    private final StepCompletionMode _mode;
    private final Condition _condition;
}
