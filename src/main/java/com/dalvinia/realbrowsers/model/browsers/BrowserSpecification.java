/*
 * Records which configured browser a stepped testcase replays in, by its name and its kind, and
 * finds it again in the current configuration. getAvailableBrowserSpecifications lists the
 * choices; findSpecifiedBrowser resolves a stored choice, falling back by kind and then to the
 * default when no configured browser has the stored name. Equality uses name and kind, so a choice
 * loaded from a saved test equals the matching entry of the list.
 */
package com.dalvinia.realbrowsers.model.browsers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserPrototype;

/**
 * Which browser a stepped testcase replays in: a configured browser, by name and kind, so the
 * choice survives in a saved load test and is found again among the configured browsers.
 */
public class BrowserSpecification implements Serializable
{
    public BrowserSpecification(Browser browser)
    {
        _name = browser.getName();
        _type = BrowserPrototype.of(browser);
    }

    /** One for each configured browser that can replay stepped testcases. */
    public static List<BrowserSpecification> getAvailableBrowserSpecifications()
    {
        List<BrowserSpecification> result = new ArrayList<BrowserSpecification>();
        for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers())
            if (browser.isRealBrowsersSupported())
                result.add(new BrowserSpecification(browser));
        return result;
    }

    /** The configured browser of that name, else the first of the same kind, else the default one; null for none. */
    public Browser findSpecifiedBrowser()
    {
        BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
        // Exact name first, so two browsers of the same kind are told apart.
        Browser browser = manager.getBrowser(_name);
        if (browser != null)
            return browser;
        // Falls back to the first browser of the stored kind that can replay stepped testcases, in
        // the manager's order.
        for (Browser b : manager.getBrowsers())
            if (b.isRealBrowsersSupported() && BrowserPrototype.of(b) == _type)
                return b;
        return manager.getWebDriverDefaultBrowser();
    }

    public BrowserPrototype getType()
    {
        return _type;
    }

    public String getDescription()
    {
        return _name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BrowserSpecification && Objects.equals(((BrowserSpecification)o)._name, _name) && ((BrowserSpecification)o)._type == _type;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the name, which stays consistent with equals since equal specifications
        // share a name.
        return Objects.hashCode(_name);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Only the name and kind are kept, not the Browser itself, so a serialized specification holds
     * no browser configuration.
     */
    private final String _name;
    private final BrowserPrototype _type;
}
