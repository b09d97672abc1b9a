package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLEncoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.swt.text.CharacterVerifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the global host and URL block lists. Edits go directly into the shared
 * GlobalBlockList properties. OK saves them to disk, and Cancel reloads them from file.
 */
public class TransactionBlockPreferencePage
    extends org.eclipse.jface.preference.PreferencePage
    implements IWorkbenchPreferencePage
{
    /**
     * Gets a handle to the workbench access the multiplexing for user
     * input events at runtime.
     * @param workbench The workbench that is using this object.
     */
    public void init(IWorkbench workbench)
    {
        _workbench = workbench;
    }

    /**
     * Constructor
     */
    public TransactionBlockPreferencePage()
    {
        // The title and image are passed to the superclass. This page keeps the Restore Defaults
        // and Apply buttons.
        super(TextFactory.getText("TransactionBlockPrefPage.title"),
            WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }

    /**
     * Create the contents of the preference page
     * @param parent The enclosing composite.
     */
    protected Control createContents(Composite parent)
    {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout());

        // Each handler wraps the live Properties of the block list, so an added item changes the
        // shared list at once.
        _host_handler = createList(parent, "host", _block_list.getDomainList());
        _url_handler = createList(parent, "url", _block_list.getURLList());

        // Validate the initial lists.
        validate();

        // Help is attached to the page's own control rather than to the composite created here.
        // _workbench comes from init.
        _workbench.getHelpSystem().setHelp
            (getControl(), "com.dalvinia.analyzer.help.txnblock_prefs_help");
        return parent;
    }

    /**
     * This is called when the user hits the 'ok' button on this preference
     * page. It saves the changed block lists.
     * @return <code>true</code> if successful
     */
    public boolean performOk()
    {
        try
        {
            // A list is saved only when its handler is flagged as changed. The flag is cleared
            // after a successful save, so a later OK does not write the list again.
            if (_host_handler._changed)
            {
                _block_list.saveDomainList();
                _host_handler._changed = false;
            }
            if (_url_handler._changed)
            {
                _block_list.saveUrlList();
                _url_handler._changed = false;
            }
        }
        catch (IOException ie)
        {
            // If saving the domain list fails, the URL list is not attempted. Returning false
            // keeps the page open.
            Debug.log.out("TransactionBlockPerferencePage - error saving block lists", ie);
            ErrorDialog.openError(getShell(), null, null,
                new Status(IStatus.ERROR, "com.dalvinia.wpicore",
                    0, TextFactory.getText("TransactionBlockPrefPage.error_saving"), ie));
            return false;
        }
        return super.performOk();
    }

    /**
     * Reloads the block lists from disk, discarding unsaved changes.
     * @return the result of the superclass cancel handling.
     */
    public boolean performCancel()
    {
        // The handlers have already changed the shared lists, so discarding edits means reloading
        // both lists from file.
        _block_list.loadFromFile();
        return super.performCancel();
    }

    /**
     * Resets the block lists to the default values, and updates
     * the display appropriately.
     */
    protected void performDefaults()
    {
        // Both handlers must be refreshed after the revert, or the tables keep showing the
        // replaced entries.
        _block_list.revertToDefaults();
        _host_handler.updateElements();
        _url_handler.updateElements();
        super.performDefaults();
    }



    /**
     * This simply creates column data that can be shared for
     * both host and URL type lists.
     */
    private ColumnData createColumnData(String key)
    {
        // The width is 50 average characters in the page's font, converted to pixels.
        int size = convertWidthInCharsToPixels(50);
        return new ColumnData(TextFactory.getText("TransactionBlockPrefPage." + key + "_column_title"),
            false, size, true, true, false, SWT.LEFT, true, size);
    }

    /**
     * A utility to create a new EditableList. See the EditableList
     * for more information
     */
    private ListHandler createList(Composite parent, String key, Properties props)
    {
        ListHandler handler = new ListHandler(props);
        HelperControls.createSectionFor(handler, createColumnData(key),
                                        parent, null, "TransactionBlockPrefPage." + key, 194);
        return handler;
    }

    /**
     * A simple handler that is extended to notify this class
     * when validation needs to be run again.
     */
    private final class ListHandler
        extends EditableList
    {
        final Properties _props;

        ListHandler(Properties props)
        {
            // The list is seeded from the property keys only. Values are not shown.
            super(props.keySet());
            _props = props;
        }

        /**
         * Add an entry to the list
         */
        public boolean addItem(String newitem)
        {
            // Every blocked entry is stored under the value "BLOCK". Adding a key that already
            // exists overwrites it, so no duplicate appears.
            _props.setProperty(newitem, "BLOCK");
            return true;
        }

        /**
         * We use this to validate all items in the current list.
         */
        public void dataChanged()
        {
            // Every edit revalidates both lists before the base class handles the change, so the
            // error message always reflects the current data.
            TransactionBlockPreferencePage.this.validate();
            super.dataChanged();
        }
    }

    /**
     * Run validation on the entire set of patterns.
     */
    void validate()
    {
        // Only the first invalid entry is reported. Null clears any earlier message.
        String err_message = null;

        // Validate the first set of hosts.
        for (Enumeration en = _block_list.getDomainList().keys(); en.hasMoreElements();)
        {
            String host = en.nextElement().toString();
            // The first bad host ends this loop, and the err_message check in the URL loop then
            // skips all URLs.
            if (! CharacterVerifier.HOST_NAME_VERIFIER.revalidate(host))
            {
                err_message = TextFactory.getText("TransactionBlockPrefPage.validation_bad_host", new Object[]{ host });
                break;
            }
        }

        // Validate each URL as an HttpUrl (this includes validating each portion of the URL).
        for (Enumeration en = _block_list.getURLList().keys();
            err_message == null && en.hasMoreElements();)
        {
            String url_text = en.nextElement().toString();
            boolean fail = false;

            try
            {
                HttpUrl url = new HttpUrl(url_text);
                // A URL must include both a protocol and a host.
                if (url.getProtocol()== null || url.getHost() == null)
                {
                    fail = true;
                }

                // Run the path segment checking.
                for (int i = url.getNumberPathSegments() - 1;
                    ! fail & i >= 0; i--)
                {
                    String seg = url.getPathSegment(i);
                    // A lone "/" as the first path segment is allowed. Any other segment whose
                    // bytes, in the platform default charset, need encoding makes the URL invalid.
                    if (i > 0 || ! seg.equals("/"))
                    {
                        fail |= URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent(seg.getBytes());
                    }
                }

                // Run the query segment checking.
                for (int i = url.getNumberQueryParameters() - 1;
                    ! fail & i >= 0; i--)
                {
                    // Fail if the name or value has characters that require encoding.
                    fail |= URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent
                            (url.getQueryParameterName(i).getBytes()) ||
                            URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent
                            (url.getQueryParameterValue(i).getBytes());
                }
            }
            catch (Exception e)
            {
                // Any exception during parsing or checking marks the URL invalid rather than
                // propagating.
                Debug.log.out("Unable to parse URL: " + url_text, e);
                fail = true;
            }

            if (fail)
            {
                err_message = TextFactory.getText("TransactionBlockPrefPage.validation_bad_url", new Object[]{ url_text });
            }
        }

        setErrorMessage(err_message);
    }

    /**
     * This is the single shared list instance. Save, reload and revert all act on it directly.
     */
    final GlobalBlockList _block_list = GlobalBlockList.getInstance();
    private IWorkbench _workbench;
    private ListHandler _host_handler;
    private ListHandler _url_handler;
}
