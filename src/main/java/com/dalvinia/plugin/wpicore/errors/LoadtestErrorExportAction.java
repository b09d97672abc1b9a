/*
 * Exports the playback errors of a selected loadtest result into a folder the user picks. run()
 * asks for the folder and asks for confirmation if it already has entries. It then runs a progress
 * operation that writes one comma-separated summary line per playback error. For each playback
 * error that has a response, it also writes a .raw file (long description, request, response) and,
 * when decoded content exists, a second file holding that content. An AtomicInteger passes the
 * count of exported errors from the runnable to the closing status dialog. setSelection must
 * supply a non-null selection before run() does anything.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.plugin.wpicore.dialogs.FolderNotEmptyDialog;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Action to export the contents of all loadtest playback errors - each response and all details, are written to an
 * indexed set of files.
 *
 */
class LoadtestErrorExportAction extends Action
{
    /**
     * Create an Export action which operates on selections of type {@link iLoadtestSelection}.
     *
     * @param site workbench part site associated with this action
     */
    public LoadtestErrorExportAction(final IWorkbenchPartSite site)
    {
        // The label comes from a text resource key, and the enabled and disabled icons come from
        // the shared image cache.
        super(TextFactory.getText("LoadtestErrorExportAction.name"));

        WPImageCache img = WPImageCache.getInstance();
        setImageDescriptor(img.getImageDescriptor("export.gif"));
        setDisabledImageDescriptor(img.getImageDescriptor("export-disabled.gif"));

        _site = site;
    }

    /**
     * Update the selection which this action acts on.
     *
     * @param selection the new selection
     */
    public void setSelection(iLoadtestSelection selection)
    {
        _selection = selection;
        // Enablement follows whether a selection is set, so the action stays greyed out until
        // setSelection receives a non-null value.
        setEnabled(_selection != null);
    }

    @Override
    public void run()
    {
        if (_selection == null)
        {
            return;
        }

        // The list is held in a final local so the anonymous runnable can read it. _result is kept
        // in a field because the runnable looks up transactions and engines on it for every error.
        final List<com.webperfcenter.util.Error> errors = _selection.getResult().getErrors();
        _result = _selection.getResult();

        final DirectoryDialog dialog = new DirectoryDialog(_site.getShell());
        dialog.setMessage(TextFactory.getText("LoadtestErrorExportAction.pick_folder"));
        // open() returns null when the dialog is closed without a choice.
        final String path = dialog.open();
        if (path == null)
        {
            // user canceled
            return;
        }
        final File folder = new File(path);
        // The return value of mkdirs is ignored, so an existing folder is accepted as is.
        // hasChildren then decides whether the confirmation dialog is shown.
        folder.mkdirs();
        if (hasChildren(folder))
        {
            FolderNotEmptyDialog notempty = new FolderNotEmptyDialog(_site.getShell(), path);
            notempty.setBlockOnOpen(true);
            // Any return code other than 0 aborts the export before anything is written.
            if (notempty.open() != 0)
            {
                return;
            }
        }

        // An AtomicInteger is used because the anonymous runnable cannot assign to a local int but
        // can increment this object, which is read after busyCursorWhile returns.
        final AtomicInteger export_count = new AtomicInteger();

        // busyCursorWhile runs the runnable under a busy cursor and may show a progress dialog.
        // The runnable's InvocationTargetException or InterruptedException propagates out of it
        // and reaches the catch below.
        try
        {
            // execute the export as a potentially long running progress operation
            _site.getWorkbenchWindow().getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    // The total work is the list size, one unit per list position, which matches
                    // the index-based worked() deltas below.
                    monitor.beginTask(TextFactory.getText("Exporting..."), errors.size());

                    // prefix for the names of the exported files
                    final String fileprefix = FileUtilities.suggestFileName(TextFactory.getText("Error") + "-");

                    // lastupdate holds the iterator index already reported to the monitor.
                    int lastupdate = 0;
                    ListIterator<com.webperfcenter.util.Error> it = errors.listIterator();
                    String strFileErrorSummary = TextFactory.getText("LoadtestErrorExportAction.csv");
                    File fileErrorSummary = new File(folder, strFileErrorSummary);
                    // The summary stream is opened lazily on the first playback error, so a result
                    // without playback errors produces no summary file.
                    OutputStream outSummary = null;
                    while (it.hasNext())
                    {
                        // Cancellation is checked once per error; throwing ends the export and
                        // leaves any files already written.
                        if (monitor.isCanceled())
                        {
                            throw new InterruptedException();
                        }
                        com.webperfcenter.util.Error err = it.next();
                        // 'if' instead of 'assert' because we want this to work even with assertions disabled
                        if (!(err instanceof PlaybackError))
                        {
                            // Errors of other types get no summary line, no files and no count.
                            continue;
                        }
                        PlaybackError pe = (PlaybackError) err;
                        HttpResponse response = pe.getResponse();
                        try
                        {
                            if (outSummary == null)
                            {
                                outSummary = new  BufferedOutputStream(new FileOutputStream(fileErrorSummary));
                            }
                            com.dalvinia.net.http.HttpRequest req = pe.getRequest();
                            String errText = err.getDescription();
                            String strTime = DateUtil.toElapsedTimeString(pe.getTime(), 1);
                            // Each line holds five fields in order: elapsed time, the host, path
                            // and query of the transaction request found by metric set id, the
                            // failing request's host, path and query, the description, and the
                            // engine name. A missing value leaves its field empty but keeps the
                            // separators. getBytes uses the platform default charset.
                            outSummary.write(strTime.getBytes());
                            outSummary.write(", ".getBytes());
                            outSummary.write(_result.findTransaction(pe.getMetricSetId()).getRequest().getHostPathQuery().getBytes());
                            outSummary.write(", ".getBytes());
                            if ( (req != null) && (req.getFullURL(true) != null) )
                            {
                                outSummary.write(pe.getRequest().getHostPathQuery().getBytes());
                            }
                            outSummary.write(", ".getBytes());
                            if (errText != null)
                            {
                                outSummary.write(err.getDescription().getBytes());
                            }
                            outSummary.write(", ".getBytes());
                            String strEngine = null;
                            EngineMetricSetDefinition engine = _result.findEngine(pe.getMetricSetId());
                            if (engine != null)
                            {
                                strEngine = engine.getName();
                            }
                            
                            if (strEngine != null)
                                outSummary.write(strEngine.getBytes());
                            outSummary.write("\r\n".getBytes());
                            // The stream is flushed after every line, so the file on disk is
                            // complete up to the last processed error even if a later step throws.
                            outSummary.flush();                            
                        }
                        catch (Exception ex)
                        {

                            int i = 0;
                            final InvocationTargetException e = new InvocationTargetException(ex);
                            // The exception is wrapped so busyCursorWhile reports it, which ends
                            // the whole export.
                            throw e;
                        }
                        if (response == null)
                        {
                            // skip payload for non-response errors
                            continue;
                        }

                        // Numbers come from the 1-based position in the full error list, not from
                        // the export count. For example, the third list element becomes prefix +
                        // "3", so skipped entries leave gaps in the numbering.
                        final String basefilename = fileprefix + (it.previousIndex() + 1);

                        try
                        {
                            // write the raw data for the HTTP message
                            File output = new File(folder, basefilename + ".raw");
                            // A 16 KB buffer is used, and the stream is closed in finally so the
                            // file handle is released even when a write fails.
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 16 * 1024);
                            try
                            {
                                out.write(pe.getLongDescription().getBytes());
                                out.write("\r\n\r\n".getBytes());
                                writeMessage(out, pe.getRequest());
                                // A dashed line separates the request from the response in the
                                // .raw file.
                                out.write("-----------------------------\r\n".getBytes());
                                writeMessage(out, response);
                            }
                            finally
                            {
                                out.close();
                            }

                            // Write decoded content.
                            ByteArrayBuffer decoded_content = response.getContent();
                            // This continue also skips the count increment and the monitor update.
                            // Such an error keeps its .raw file but is not counted as exported,
                            // and its progress is absorbed by the next worked() delta.
                            if (decoded_content == null || decoded_content.getDataLength() == 0)
                            {
                                // no decoded content available
                                continue;
                            }

                            // The extension is suggested from the response, with "txt" as the
                            // fallback.
                            String extension = HttpMessageStorage.suggestNameExtension(response);
                            if (extension == null)
                            {
                                extension = "txt";
                            }

                            output = new File(folder, basefilename + "." + extension);
                            out = new FileOutputStream(output);
                            try
                            {
                                // Only the first getDataLength bytes of the peeked array are
                                // content.
                                out.write(decoded_content.peekByteArray(), 0, decoded_content.getDataLength());
                            }
                            finally
                            {
                                out.close();
                            }
                        }
                        catch (IOException ex)
                        {
                            final InvocationTargetException e = new InvocationTargetException(ex);
                            throw e;
                        }

                        // An error is counted only after both its .raw and decoded-content files
                        // have been written.
                        export_count.incrementAndGet();

                        final int nextidx = it.nextIndex();
                        // The delta covers every list position since the last update, including
                        // skipped ones. For example, with lastupdate 2 and the error at index 4
                        // just processed, nextIndex is 5 and worked(3) is reported.
                        monitor.worked(nextidx - lastupdate);
                        lastupdate = nextidx;
                    }

                    if (outSummary != null)
                    {
                        try
                        {
                            outSummary.close();
                        }
                        catch (IOException ex)
                        {
                            throw new InvocationTargetException(ex);
                        }
                    }

                    monitor.done();
                }

                // Writes the start line with its line terminators, then the header block, then the
                // body bytes up to getLength. A null body, or a body whose peeked bytes are null,
                // leaves only the start line and headers.
                private void writeMessage(final OutputStream out, final BaseMessage msg) throws IOException
                {
                    StartLine start = msg.getStartLine();
                    out.write(start.peekBytes(), 0, start.getLengthWithLineTerminators());
                    HeaderSet headers = msg.getHeaders();
                    out.write(headers.peekBytes(), 0, headers.getLength());
                    MessageBody body = msg.getBody();
                    if (body == null)
                    {
                        // message has no body
                        return;
                    }

                    final byte[] content = body.peekBytes();
                    final int length = body.getLength();
                    if (content != null)
                    {
                        out.write(content, 0, length);
                    }
                }
            });

            final int export_completed = export_count.get();
            // The skipped count is everything in the list not counted: non-playback errors, errors
            // without a response and responses without decoded content.
            final int export_skipped = errors.size() - export_completed;
            MessageDialog.openInformation(_site.getShell(), TextFactory.getText("LoadtestErrorExportAction.done"), TextFactory.getText("LoadtestErrorExportAction.done_status",
                                                                                                                                       Integer.valueOf(export_completed),
                                                                                                                                       Integer.valueOf(export_skipped)));

        }
        catch (final Exception ex)
        {
            // Any failure, including a cancellation surfacing as InterruptedException, is shown as
            // an error status carrying the exception's localized message.
            ErrorDialog.openError(_site.getShell(), TextFactory.getText("LoadtestErrorExportAction.failed"), null, new Status(IStatus.ERROR,
                                                                                                                              "com.dalvinia.wpicore",
                                                                                                                              ex.getLocalizedMessage(),
                                                                                                                              ex));
        }
    }

    /**
     * Returns true only when list() yields a non-empty array; a null from list(), for a
     * non-directory or an unreadable path, gives false.
     */
    private static boolean hasChildren(File folder)
    {
        final String[] children = folder.list();
        return children != null && children.length > 0;
    }

    private iLoadtestSelection _selection = null;
    private final IWorkbenchPartSite _site;
    private LoadtestResult _result = null;
}
