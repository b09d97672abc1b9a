/*
 * Reads the value of one page element, found by the stored locator, from the RealBrowser at replay
 * and returns it as UTF-8. Metadata is taken from the initializer at construction.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * The text or value of the page element a locator finds in the real browser.
 */
public class ElementLocatorDataSource implements DataSource<RealBrowser>
{
    public ElementLocatorDataSource(DataSourceInitializer init, String locator)
    {
        _meta = init.createMetaData();
        _locator = locator;
    }

    public ByteBuffer getValue(RealBrowser browser)
    {
        String value = browser.findElementValue(_locator);
        // Unlike BrowserSources, which turn null into empty bytes, a missing element fails the
        // read, and the locator is named in the message.
        if (value == null)
            throw new IllegalStateException("no element found by " + _locator);
        return ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getLocator()
    {
        return _locator;
    }

    private final DataSourceMetaData _meta;
    private final String _locator;
    private static final long serialVersionUID = 1L;
}
