/*
 * Collects a support request piece by piece and then sends it. The constructor fixes the form name
 * and the e-mail, and the setters and attachFile add the rest. send assembles the whole multipart
 * body in memory, builds an HTTP client that carries the proxy's credentials, and runs the POST on
 * a fresh thread. Each send rebuilds the body from the current state, so every setter and
 * attachment must come before it; later changes only affect the next send. The last request built
 * is kept for getRequestForDebugging.
 */
package com.dalvinia.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

/**
 * A support request: the user's e-mail, title and description and attached files, sent as one
 * multipart/form-data POST to the support servlet of the given support form. The servlet's base
 * address is the system property "support.url" (default 127.0.0.1:8081, where stubs/
 * UploadReceiverStandIn is started).
 */
public class SupportQuestion
{
    /** The most bytes of attachments one request may carry. */
    public static final long MAX_ATTACHMENT_BYTES = 64L * 1024 * 1024;

    public SupportQuestion(Object support_form, String email)
    {
        // String.valueOf turns a null form into the text "null", which then ends the request path.
        _form = String.valueOf(support_form);
        _email = email;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Adds a file under the form field name, sent as filename with the given content type; throws
     * IllegalArgumentException when the attachments would pass {@link #MAX_ATTACHMENT_BYTES}.
     */
    public void attachFile(String field, String filename, File file, String content_type)
    {
        // Sizes come from File.length at attach time, and the file is only read during send. For
        // example, with 60 MiB already attached, a 5 MiB file would make 65 MiB, so it is refused
        // and the total stays 60 MiB.
        if (_attached_bytes + file.length() > MAX_ATTACHMENT_BYTES)
            throw new IllegalArgumentException("attachments exceed " + MAX_ATTACHMENT_BYTES + " bytes");
        _attached_bytes += file.length();
        // Each entry holds field, filename, path and content type, in the order send reads them as
        // a[0] to a[3].
        _attachments.add(new String[] { field, filename, file.getPath(), content_type });
    }

    /** Sends the request in the background; the future gives the server's response. */
    public Future<HttpResponse> send() throws IOException
    {
        // The random UUID in the boundary keeps it from matching text in the fields or files.
        String boundary = "----SupportQuestion" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        addField(body, boundary, "email", _email);
        addField(body, boundary, "title", _title);
        addField(body, boundary, "description", _description);
        for (String[] a : _attachments)
        {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + a[0] + "\"; filename=\""
                + a[1] + "\"\r\nContent-Type: " + a[3] + "\r\n\r\n");
            // The whole file is read now, so a file that changed after attachFile sends its
            // current bytes, and one that was removed makes send throw IOException.
            body.write(Files.readAllBytes(new File(a[2]).toPath()));
            write(body, "\r\n");
        }
        // The closing boundary carries two trailing dashes and ends the multipart body.
        write(body, "--" + boundary + "--\r\n");

        final HttpPost post = new HttpPost(System.getProperty("support.url", DEFAULT_URL) + _form);
        post.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.create("multipart/form-data").withParameters(
            new org.apache.http.message.BasicNameValuePair("boundary", boundary))));
        _request = post;
        // the default proxy routes the request (the JDK's proxy selector); it gets its credentials here
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        iProxyAddressFactory proxies = ProxyAddressFactoryFactory.createDefault();
        // Asks for the proxy for this host and URL. A null answer means a direct connection, and
        // then no credentials are set.
        InetSocketAddress proxy = proxies.getProxyAddress(post.getURI().getHost(), post.getURI().toString());
        FixedIdentity credentials = proxies.getProxyCredentials();
        if (proxy != null && credentials != null)
        {
            BasicCredentialsProvider provider = new BasicCredentialsProvider();
            // The credentials are scoped to the proxy's host and port, so they are only offered to
            // that proxy.
            provider.setCredentials(new AuthScope(proxy.getHostString(), proxy.getPort()),
                new UsernamePasswordCredentials(credentials.getUsername(), credentials.getPassword()));
            builder.setDefaultCredentialsProvider(provider);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            return executor.submit(() -> {
                // The client is built and closed inside the task, once per send.
                try (CloseableHttpClient client = builder.build())
                {
                    HttpResponse response = client.execute(post);
                    // The body is read before the client closes, so the caller can still log it.
                    if (response.getEntity() != null)
                        response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(response.getEntity())));
                    return response;
                }
            });
        }
        finally
        {
            // shutdown lets the submitted task finish and then ends the thread, so send returns at
            // once and leaves no idle thread behind.
            executor.shutdown();
        }
    }

    /** The request made by the last {@link #send}, or null before. */
    public HttpRequest getRequestForDebugging()
    {
        return _request;
    }

    private static void addField(ByteArrayOutputStream body, String boundary, String name, String value)
    {
        // A null value is sent as an empty field rather than as the text "null".
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
            + (value == null ? "" : value) + "\r\n");
    }

    private static void write(ByteArrayOutputStream body, String text)
    {
        // Headers and field values are encoded as UTF-8.
        body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private static final String DEFAULT_URL = "http://127.0.0.1:8081/WPIServlets/SupportRequestUpload";

    private final String _form;
    private final String _email;
    private String _title;
    private String _description;
    private final List<String[]> _attachments = new ArrayList<String[]>();
    private long _attached_bytes;
    /**
     * It is volatile so that a thread other than the sender sees the post that send set.
     */
    private volatile HttpRequest _request;
}
