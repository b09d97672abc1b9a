package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Verifies a condition on the page; the step fails, with the custom message if set, when it does not hold. */
public class VerifyAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        if (_condition != null && !_condition.isSatisfied(driver))
            throw new IllegalStateException(_message != null ? text(_message, driver) : "verification failed: " + _condition.getDescription(driver));
    }

    public Condition getCondition()
    {
        return _condition;
    }

    public void setCondition(Condition condition)
    {
        _condition = condition;
    }

    /** The message of the step's failure; null for the default. */
    public DataSource<RealBrowser> getCustomFailureMessage()
    {
        return _message;
    }

    public void setCustomFailureMessage(DataSource<RealBrowser> message)
    {
        _message = message;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        if (_message != null)
            sources.add(_message);
    }

    private static final long serialVersionUID = 1L;

    private Condition _condition;
    private DataSource<RealBrowser> _message;
}
