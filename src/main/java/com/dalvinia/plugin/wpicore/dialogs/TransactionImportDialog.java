/*
 * Asks for a URL and builds a GET transaction for it on OK. okPressed checks the URL, works out
 * whether a proxy applies, and builds the request, secure flag and fresh metrics. With loading on,
 * it sends the request under a progress dialog and keeps the response. Any failure sets an error
 * message and returns without closing. getCreatedTransaction is read after the dialog closes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.progress.UrlRequestRunnable;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a GET transaction for a URL the user types, to import into a test case. With loading on,
 * OK also sends the request (through the configured proxy) and keeps the response; a failed
 * request keeps the dialog open with the reason.
 */
public class TransactionImportDialog extends TitleAreaDialog
{
    private Text _url;
    private boolean _load_on_ok;
    /**
     * Stays null after Cancel or after an OK that failed.
     */
    private HttpTransaction _transaction;

    public TransactionImportDialog(Shell parent)
    {
        super(parent);
    }

    public void setLoadTransactionOnOkPressed(boolean load)
    {
        _load_on_ok = load;
    }

    /** @return the transaction made on OK, or null */
    public HttpTransaction getCreatedTransaction()
    {
        return _transaction;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite)super.createDialogArea(parent);
        setTitle(TextFactory.getText("TransactionImportDialog.title"));
        setMessage(TextFactory.getText("TransactionImportDialog.message"));
        Composite body = new Composite(area, SWT.NONE);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        body.setLayout(new GridLayout(2, false));
        new Label(body, SWT.NONE).setText(TextFactory.getText("TransactionImportDialog.url"));
        _url = new Text(body, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = convertWidthInCharsToPixels(70);
        _url.setLayoutData(gd);
        return area;
    }

    @Override
    protected void okPressed()
    {
        HttpUrl url;
        try
        {
            // Any RuntimeException from HttpUrl, or a URL without host and port, shows bad_url.
            // Returning here skips super.okPressed, so the dialog stays open for a correction.
            url = new HttpUrl(_url.getText().trim());
            if (url.getHostPort() == null)
                throw new IllegalArgumentException(_url.getText());
        }
        catch (RuntimeException e)
        {
            setErrorMessage(TextFactory.getText("TransactionImportDialog.bad_url"));
            return;
        }
        iProxyAddressFactory proxies = ProxyAddressFactoryFactory.createDefault();
        boolean proxied = false;
        try
        {
            // proxied is true only if proxying is on and an address is found for this host. Any
            // exception from the lookup leaves it false, and the request is built unproxied.
            proxied = proxies.useProxy() && proxies.getProxyAddress(url.getHostPort(), _url.getText().trim()) != null;
        }
        catch (Exception e)
        {
            Debug.log.out("TransactionImportDialog - proxy lookup failed, sending directly", e);
        }
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpRequestFactory.createGET(url, proxied));
        txn.setSecure(url.isSecure());
        txn.setMetrics(new HttpTransactionMetrics());
        if (_load_on_ok)
        {
            // The NetworkContext wraps the same proxy factory that was consulted above.
            UrlRequestRunnable request = new UrlRequestRunnable(new NetworkContext(proxies), txn);
            try
            {
                // Forks the request to another thread without a cancel button. Exceptions are only
                // logged, and success is judged by the response below.
                new ProgressMonitorDialog(getShell()).run(true, false, request);
            }
            catch (Exception e)
            {
                Debug.log.out("TransactionImportDialog - request failed", e);
            }
            if (request.getResponse() == null)
            {
                // Prefers the request's own error description, and falls back to the generic
                // failed text.
                setErrorMessage(request.getError() == null ? TextFactory.getText("TransactionImportDialog.failed") : request.getError().getDescription());
                return;
            }
            txn.setResponse(request.getResponse());
            // the fetch's sizes and times stay, but not its clock: the page it joins was timed
            // when it was recorded
            txn.getMetrics().setStartTime(0);
        }
        // Set only on success, before super.okPressed closes the dialog.
        _transaction = txn;
        super.okPressed();
    }
}
