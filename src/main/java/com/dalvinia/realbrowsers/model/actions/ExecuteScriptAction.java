/*
 * Plays a step that runs a script, read from its datasource each time, in the current page.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Injects a script into the page and runs it. */
public class ExecuteScriptAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // A missing source runs an empty script; a driver error fails the step.
        driver.executeScript(text(_script, driver));
    }

    public DataSource<RealBrowser> getScript()
    {
        return _script;
    }

    public void setScript(DataSource<RealBrowser> script)
    {
        _script = script;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        if (_script != null)
            sources.add(_script);
    }

    private static final long serialVersionUID = 1L;

    private DataSource<RealBrowser> _script;
}
