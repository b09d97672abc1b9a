/*
 * Base of every step action. Subclasses play themselves against a driver and report the
 * datasources they read; text turns a datasource's byte value into a string. StepDescriptor
 * supplies the description, which toString also returns.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.nio.charset.StandardCharsets;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** What a step does in the browser. */
public abstract class BrowserAction implements Serializable
{
    public abstract void play(BrowserDriver driver) throws Exception;

    public String getDescription()
    {
        return StepDescriptor.getDescriptor(this).getDescription();
    }

    /** Adds the datasources the action reads. */
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
    }

    /** The source's value read in the browser as text; "" for no source. */
    protected static String text(DataSource<RealBrowser> source, RealBrowser browser)
    {
        if (source == null)
            return "";
        // duplicate gives the read its own position, so the source's buffer position is not moved;
        // the bytes are then decoded as UTF-8.
        ByteBuffer value = source.getValue(browser).duplicate();
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        return getDescription();
    }

    private static final long serialVersionUID = 1L;
}
