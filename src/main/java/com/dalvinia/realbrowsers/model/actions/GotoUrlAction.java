/*
 * Plays a step that opens a URL, read from its datasource each time the step plays.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Opens a URL. */
public class GotoUrlAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // With no source an empty URL is passed to the driver, which throws if it cannot open it.
        driver.goTo(text(_url, driver));
    }

    public DataSource<RealBrowser> getUrl()
    {
        return _url;
    }

    public void setUrl(DataSource<RealBrowser> url)
    {
        _url = url;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        if (_url != null)
            sources.add(_url);
    }

    private static final long serialVersionUID = 1L;

    private DataSource<RealBrowser> _url;
}
