/*
 * Types text into the element the inherited locator finds; the text is read from a datasource as
 * UTF-8 each time the step plays.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Types text into an element. */
public class EnterTextAction extends ElementAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // The locator is resolved before the text is read; with no text source an empty string is
        // typed.
        driver.type(locate(driver), text(_text, driver));
    }

    public DataSource<RealBrowser> getText()
    {
        return _text;
    }

    public void setText(DataSource<RealBrowser> text)
    {
        _text = text;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        // Adds the locator's datasource first, then the text source.
        super.getDatasources(sources);
        if (_text != null)
            sources.add(_text);
    }

    private static final long serialVersionUID = 1L;

    private DataSource<RealBrowser> _text;
}
