/*
 * Pairs a locator kind with one datasource and, at replay, reads the datasource in the browser to
 * build "prefix=value". toString can show the value only when it is fixed, since other datasources
 * need a browser to be read.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

/** An element locator of one kind whose value comes from one datasource. */
public class ElementLocatorWithSingleDatasource extends ElementLocator
{
    public ElementLocatorWithSingleDatasource(ElementLocatorDescriptor kind, DataSource<RealBrowser> source)
    {
        _kind = kind;
        _source = source;
    }

    public ElementLocatorDescriptor getDescriptor()
    {
        return _kind;
    }

    public DataSource<RealBrowser> getDatasource()
    {
        return _source;
    }

    @Override
    public String resolve(RealBrowser browser)
    {
        // duplicate() leaves the datasource's buffer position untouched; the bytes are decoded as
        // UTF-8, e.g. kind CSS and value "#menu a" give "css=#menu a".
        java.nio.ByteBuffer value = _source.getValue(browser).duplicate();
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return _kind.getPrefix() + "=" + new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        Object source = _source;
        // Without a browser only a fixed value can be shown; any other datasource appears as "?",
        // e.g. "xpath=?".
        String value = source instanceof FixedValueSource ? new String(((FixedValueSource)source).getBytes(), java.nio.charset.StandardCharsets.UTF_8) : "?";
        return _kind.getPrefix() + "=" + value;
    }

    private static final long serialVersionUID = 1L;

    private final ElementLocatorDescriptor _kind;
    private final DataSource<RealBrowser> _source;
}
