/*
 * Runs one HTTP transaction inside a progress context and catches every Exception. After run,
 * either a response is stored or a RequestError describes the failure. Read getResponse and
 * getError only after run returns, because the fields are plain and are set on whichever thread
 * the context uses.
 */
package com.dalvinia.jface.progress;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Sends one transaction's request through a network context, for running in a wizard or dialog
 * with progress. Afterwards either getResponse or getError holds the outcome.
 */
public class UrlRequestRunnable implements IRunnableWithProgress
{
    /** Why a request failed. */
    public static class RequestError
    {
        RequestError(String description)
        {
            _description = description;
        }

        public String getDescription()
        {
            return _description;
        }

        private final String _description;
    }

    public UrlRequestRunnable(NetworkContext context, HttpTransaction txn)
    {
        _context = context;
        _txn = txn;
    }

    public void run(IProgressMonitor monitor)
    {
        monitor.beginTask(TextFactory.getText("UrlRequestRunnable.task"), IProgressMonitor.UNKNOWN);
        try
        {
            _response = _context.transact(_txn);
            // A null response from transact is treated as a failure with its own message.
            if (_response == null)
                _error = new RequestError(TextFactory.getText("UrlRequestRunnable.no_response"));
        }
        catch (Exception e)
        {
            // The description prefers the localized message and falls back to toString when the
            // exception has none, as with a bare NullPointerException.
            _error = new RequestError(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        }
        finally
        {
            // done is in finally so that the monitor ends on both success and failure.
            monitor.done();
        }
    }

    /** @return the response, or null if the request failed */
    public HttpResponse getResponse()
    {
        return _response;
    }

    /** @return the failure, or null if a response arrived */
    public RequestError getError()
    {
        return _error;
    }

    private final NetworkContext _context;
    private final HttpTransaction _txn;
    private HttpResponse _response;
    private RequestError _error;
}
