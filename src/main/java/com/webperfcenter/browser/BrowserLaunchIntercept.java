/*
 * Builds three fixed proxy intercepts once, at class load: the same small HTML page for the plain
 * and secure splash addresses, and an image at the render-test address. The splash page embeds
 * that image's address, so the proxy receives a request for it once the browser renders the page.
 */
package com.webperfcenter.browser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.server.proxy.UrlIntercept;

/**
 * The pages the recording proxy answers itself while a browser is launched: the splash page a
 * new recording browser is sent to (plain and secure), and the page that shows it renders.
 */
public class BrowserLaunchIntercept
{
    public static final UrlIntercept BROWSER_SPLASH_INTERCEPT = create("http://127.0.0.1/wpi-recording-started.html");
    public static final UrlIntercept BROWSER_SECURE_SPLASH_INTERCEPT = create("https://127.0.0.1/wpi-recording-started.html");
    public static final UrlIntercept BROWSER_RENDER_TEST_INTERCEPT = createImage("http://127.0.0.1/wpi-render-test.gif");

    /** The HTTP version of the intercepts' responses. */
    public static HttpVersion getVersionForInterceptResponses()
    {
        return HttpVersion.V11;
    }

    private static UrlIntercept create(String url)
    {
        // The image address is always the plain one, even in the page served for the secure
        // splash.
        String page = "<html><body><p>Recording has started.</p><img src=\"" + "http://127.0.0.1/wpi-render-test.gif" + "\"></body></html>";
        HttpResponse response = HttpResponseFactory.createOkBody(page.getBytes(StandardCharsets.UTF_8));
        // The body was encoded as UTF-8 above, and the header declares the same charset; the image
        // intercept sets its own type instead.
        response.getHeaders().addHeader(HeaderID.CONTENT_TYPE, "text/html; charset=UTF-8");
        return new UrlIntercept(url, response, Integer.MAX_VALUE);
    }

    /** The image the splash page shows: a transparent 1x1 GIF. */
    private static UrlIntercept createImage(String url)
    {
        HttpResponse response = HttpResponseFactory.createOkBody(Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        response.getHeaders().addHeader(HeaderID.CONTENT_TYPE, "image/gif");
        return new UrlIntercept(url, response, Integer.MAX_VALUE);
    }
}
