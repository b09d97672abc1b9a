/*
 * A fixed set of built-in sources, each reading one property of the current page from the
 * RealBrowser at replay and returning it as UTF-8 bytes.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * Values read from the page the real browser shows.
 */
public enum BrowserSources implements DataSource<RealBrowser>
{
    TITLE, URL, PAGE_SOURCE, TEXT_ON_PAGE;

    public ByteBuffer getValue(RealBrowser browser)
    {
        String value;
        switch (this)
        {
        case TITLE: value = browser.getTitle(); break;
        case URL: value = browser.getUrl(); break;
        case PAGE_SOURCE: value = browser.getPageSource(); break;
        // default covers TEXT_ON_PAGE, the only constant left.
        default: value = browser.getTextOnPage(); break;
        }
        // A null from the browser becomes an empty value, so these sources never return null.
        return ByteBuffer.wrap((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
    }

    /** Built in, so made by nobody. */
    public DataSourceMetaData getMetaData()
    {
        return null;
    }
}
