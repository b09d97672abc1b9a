/*
 * Declares what a stepped replay asks of a real browser: navigation, actions on elements given by
 * locator strings, frames, scripts, alerts, highlighting and screenshots. Actions call these
 * methods when they play. A method that declares Exception reports a failed command by throwing,
 * and the replaying user records that as the step's error. getPageSource and getUserState, which
 * the replay and ExtractAction also use, come from RealBrowser.
 */
package com.dalvinia.realbrowsers.model;

import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * The program that plays steps in a real browser. Locators are "kind=value" strings
 * (id=, name=, css=, xpath=, link=); the driver throws when it cannot do what it is told.
 */
public interface BrowserDriver extends RealBrowser
{
    void goTo(String url) throws Exception;

    void back() throws Exception;

    void forward() throws Exception;

    void click(String locator) throws Exception;

    void type(String locator, String text) throws Exception;

    /** Selects the option by its visible text, value or index ("TEXT", "VALUE", "INDEX"). */
    void selectOption(String locator, String option, String by) throws Exception;

    /** Selects the frame the locator finds; null for the top document. */
    void selectFrame(String locator) throws Exception;

    void moveMouseTo(String locator) throws Exception;

    /**
     * The script action plays this method and drops the string it returns.
     */
    String executeScript(String script) throws Exception;

    /** Answers an open alert: accepts (after typing the text, when not null) or dismisses it. */
    void handleAlert(boolean accept, String text) throws Exception;

    /** Outlines the element the locator finds; false when there is none. */
    boolean hilite(String locator);

    /** A PNG screenshot of the page. */
    byte[] screenshot();

    void close();
}
