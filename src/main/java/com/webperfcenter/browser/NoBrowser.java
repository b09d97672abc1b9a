/*
 * Stands in for a browser when nothing is to be launched: displayURL hands back a process that has
 * already ended with exit code 0. The overrides keep that end from stopping the recording, name no
 * process to look for, and allow configuring at any time.
 */
package com.webperfcenter.browser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/** No browser: the user sets his browser's proxy himself, so nothing is launched or changed. */
public class NoBrowser extends Browser
{
    public NoBrowser()
    {
        // The display name comes from the TextFactory entry "NoBrowser.name"; version and path are
        // empty.
        super(com.webperfcenter.util.TextFactory.getText("NoBrowser.name"), "", "");
    }

    /**
     * Starts nothing; the process returned stands for the user's own browser, so the launch
     * follows the recording to its end (see {@link #getContinueRecordingAfterProcessExit()}).
     */
    @Override
    public Process displayURL(String url, BrowserLaunchContext context)
    {
        // Its streams are empty, waitFor and exitValue return 0 at once, and destroy does nothing,
        // so code reading from or waiting on it never blocks.
        return new Process()
        {
            @Override
            public OutputStream getOutputStream()
            {
                return OutputStream.nullOutputStream();
            }

            @Override
            public InputStream getInputStream()
            {
                return InputStream.nullInputStream();
            }

            @Override
            public InputStream getErrorStream()
            {
                return InputStream.nullInputStream();
            }

            @Override
            public int waitFor()
            {
                return 0;
            }

            @Override
            public int exitValue()
            {
                return 0;
            }

            @Override
            public void destroy()
            {
            }
        };
    }

    /** The user's browser is not ours to watch: its window counts as open until the recording ends. */
    @Override
    public boolean getContinueRecordingAfterProcessExit()
    {
        return true;
    }

    /** It names no process of its own, so it never counts as a running browser. */
    @Override
    public List<String> getProcessNames()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean real_browser)
    {
        return true;
    }

    private static final long serialVersionUID = 1L;
}
