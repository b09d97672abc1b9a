/*
 * Lists the kinds of element locator, pairing each with the prefix written before "=" in a
 * resolved locator, and makes single-datasource locators of its kind.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.webperfcenter.util.TextFactory;

/** The kinds of element locator, each with the prefix the driver knows it by. */
public enum ElementLocatorDescriptor
{
    /**
     * The prefixes are also the attribute keys LocatorSuggestions reads, and this order is the
     * order of its suggestions.
     */
    ID("id"), NAME("name"), LINK_TEXT("link"), CSS("css"), XPATH("xpath");

    ElementLocatorDescriptor(String prefix)
    {
        _prefix = prefix;
    }

    public String getPrefix()
    {
        return _prefix;
    }

    public String getDescription()
    {
        // Looks up "ElementLocatorDescriptor.NAME" in the text resources.
        return TextFactory.getText("ElementLocatorDescriptor." + name());
    }

    public ElementLocatorWithSingleDatasource create(DataSource<RealBrowser> source)
    {
        return new ElementLocatorWithSingleDatasource(this, source);
    }

    private final String _prefix;
}
