package com.dalvinia.realbrowsers.driver;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.BrowserDriver;

/**
 * Stand-in for the host program that drives a real browser and plays steps in it (the browser
 * driver installed beside the browsers). It is not part of this program, so every command fails
 * as when the driver is not installed; the page reads return nothing.
 */
public class HostBrowserDriver implements BrowserDriver
{
    public HostBrowserDriver(String browser_path, UserState state)
    {
        _browser = browser_path;
        _state = state;
    }

    private Exception missing()
    {
        return new java.io.IOException("no browser driver is installed for " + _browser);
    }

    public void goTo(String url) throws Exception { throw missing(); }
    public void back() throws Exception { throw missing(); }
    public void forward() throws Exception { throw missing(); }
    public void click(String locator) throws Exception { throw missing(); }
    public void type(String locator, String text) throws Exception { throw missing(); }
    public void selectOption(String locator, String option, String by) throws Exception { throw missing(); }
    public void selectFrame(String locator) throws Exception { throw missing(); }
    public void moveMouseTo(String locator) throws Exception { throw missing(); }
    public String executeScript(String script) throws Exception { throw missing(); }
    public void handleAlert(boolean accept, String text) throws Exception { throw missing(); }
    public boolean hilite(String locator) { return false; }
    public byte[] screenshot() { return null; }
    public void close() { }
    public String getTitle() { return null; }
    public String getUrl() { return null; }
    public String getPageSource() { return null; }
    public String getTextOnPage() { return null; }
    public String findElementValue(String locator) { return null; }
    public UserState getUserState() { return _state; }

    private final String _browser;
    private final UserState _state;
}
