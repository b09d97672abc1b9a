/*
 * Replays an alert answer: accept, dismiss, or type a text from a datasource and then accept. play
 * turns the response into the driver's accept flag and optional text, and getDatasources reports
 * the text source so it can be supplied.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Answers an alert the page opens. */
public class HandleAlertAction extends BrowserAction
{
    /** How the alert is answered. */
    public enum AlertResponse
    {
        ACCEPT, DISMISS, TYPE_AND_ACCEPT
    }

    public HandleAlertAction(AlertResponse response)
    {
        _response = response;
    }

    /** Types the source's text into the alert, then accepts it. */
    public HandleAlertAction(DataSource<RealBrowser> text)
    {
        _response = AlertResponse.TYPE_AND_ACCEPT;
        _text = text;
    }

    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // ACCEPT gives (true, null), DISMISS (false, null), and TYPE_AND_ACCEPT (true, the text
        // read from _text).
        driver.handleAlert(_response != AlertResponse.DISMISS, _response == AlertResponse.TYPE_AND_ACCEPT ? text(_text, driver) : null);
    }

    public AlertResponse getResponse()
    {
        return _response;
    }

    public DataSource<RealBrowser> getTextToType()
    {
        return _text;
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        // Null for the response constructor, so only a typing action adds a source.
        if (_text != null)
            sources.add(_text);
    }

    private static final long serialVersionUID = 1L;

    private final AlertResponse _response;
    private DataSource<RealBrowser> _text;
}
