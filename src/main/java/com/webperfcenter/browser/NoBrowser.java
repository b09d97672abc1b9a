package com.webperfcenter.browser;

/** No browser: the user sets his browser's proxy himself, so nothing is launched or changed. */
public class NoBrowser extends Browser
{
    public NoBrowser()
    {
        super(com.webperfcenter.util.TextFactory.getText("NoBrowser.name"), "", "");
    }

    @Override
    public Process displayURL(String url, BrowserLaunchContext context)
    {
        return null;
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean real_browser)
    {
        return true;
    }

    private static final long serialVersionUID = 1L;
}
