/*
 * Reads a datasource's value in the browser and stores it under the named variable of the driver's
 * user state.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.nio.charset.StandardCharsets;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Extracts a value from the page into a user variable of the virtual user. */
public class ExtractAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // The value goes from bytes to a UTF-8 string in text and back to UTF-8 bytes; with no
        // source the variable is set to an empty array.
        driver.getUserState().setVariable(_variable, text(_source, driver).getBytes(StandardCharsets.UTF_8));
    }

    public DataSource<RealBrowser> getSource()
    {
        return _source;
    }

    public void setSource(DataSource<RealBrowser> source)
    {
        _source = source;
    }

    public String getVariable()
    {
        return _variable;
    }

    public void setVariable(String variable)
    {
        _variable = variable;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        if (_source != null)
            sources.add(_source);
    }

    private static final long serialVersionUID = 1L;

    private DataSource<RealBrowser> _source;
    /**
     * Starts as the empty name rather than null until setVariable is called.
     */
    private String _variable = "";
}
