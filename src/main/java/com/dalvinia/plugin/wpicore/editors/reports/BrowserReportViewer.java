/*
 * Shows report sections in an SWT Browser by writing each section's page into a temporary folder
 * and loading it by file URL. navigateTo keeps a history list and a position, as a web browser
 * does, and show writes the page, notes its path in _requested, loads it and tells the navigation
 * listeners. The location listener tells the pages show loaded apart from clicks: a click on
 * another page of the report becomes a navigateTo, and an action link is dispatched to
 * ReportManager instead of loading. createControl must run before any navigation, and disposing
 * the browser deletes the folder.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportSection;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Report viewer on the SWT browser: each section is written as an HTML page into a private
 * folder and shown from there. Links to other pages of the report go through the history;
 * "action:" links go to the report's editor.
 */
public class BrowserReportViewer implements ReportViewer2
{
    @Override
    public Control createControl(Composite parent)
    {
        _browser = new Browser(parent, SWT.NONE);
        _browser.addLocationListener(new LocationAdapter()
        {
            @Override
            public void changing(LocationEvent event)
            {
                // The pages this viewer loads itself pass; any other page of the report is a
                // link the user clicked.
                if (_requested.remove(pathOf(event.location)))
                    return;
                // After disposal every load that show did not request is vetoed.
                if (_browser.isDisposed() || _closed)
                {
                    event.doit = false;
                    return;
                }
                ReportSection section = findLinkedSection(event.location);
                if (event.location.startsWith(GuiPassthroughAction.SCHEME))
                {
                    event.doit = false;
                    // The report is registered with ReportManager on each click and the link is
                    // dispatched against it; if the action changed the report, the current section
                    // is written again and reshown.
                    ReportDispatchResult result = ReportManager.getInstance().dispatch(ReportManager.getInstance().register(_report), event.location);
                    if (result != null && result.isReportChanged())
                        show(currentSection());
                }
                else if (section != null)
                {
                    event.doit = false;
                    // Vetoing the browser's own load and going through navigateTo puts the page on
                    // the history, so back and forward can reach it.
                    navigateTo(_report, section);
                }
            }
        });
        // Runs when the browser is disposed, for example with its parent, so the written pages do
        // not stay on disk.
        _browser.addDisposeListener(e -> deleteFolder());
        return _browser;
    }

    @Override
    public void addNavigationListener(ReportNavigationListener listener)
    {
        _listeners.add(listener);
    }

    @Override
    public void navigateTo(CompoundReport report, ReportSection section)
    {
        // A different report starts a fresh history; navigating within the same report keeps it.
        if (report != _report)
        {
            _history.clear();
            _position = -1;
        }
        _report = report;
        // A new page drops the pages ahead of the current one, as in a web browser.
        while (_history.size() > _position + 1)
            _history.remove(_history.size() - 1);
        // Example: with history [A, B, C] at position 0 after two goBack calls, navigating to D
        // removes C and B and leaves [A, D] at position 1.
        _history.add(section);
        _position++;
        show(section);
    }

    @Override
    public void stopNavigation()
    {
        // Does nothing before createControl or after the browser is disposed.
        if (_browser != null && !_browser.isDisposed())
            _browser.stop();
    }

    @Override
    public void goBack()
    {
        // The position moves first, then the section there is written again and shown; the history
        // list itself is unchanged.
        if (isBackEnabled())
            show(_history.get(--_position));
    }

    @Override
    public void goForward()
    {
        if (isForwardEnabled())
            show(_history.get(++_position));
    }

    @Override
    public boolean isBackEnabled()
    {
        // False with an empty history (-1) and on the first page (0).
        return _position > 0;
    }

    @Override
    public boolean isForwardEnabled()
    {
        // Example: with three sections at position 1 this is true; at position 2 it is false.
        return _position < _history.size() - 1;
    }

    @Override
    public void printReport()
    {
        // Runs the page's own print script, so the browser's print dialog is shown.
        _browser.execute("window.print();");
    }

    /** Writes every page of the report into a folder the user picks. */
    @Override
    public void saveReport()
    {
        // Nothing to save before the first navigateTo.
        if (_report == null)
            return;
        DirectoryDialog dialog = new DirectoryDialog(_browser.getShell());
        dialog.setText(TextFactory.getText("ReportEditorPanel.button.save"));
        String path = dialog.open();
        // Null when the user cancels the folder dialog.
        if (path == null)
            return;
        try
        {
            // Every page of the report is written, not only the visited ones; the first
            // IOException ends the loop and is shown to the user.
            for (ReportSection page : _report.getPages())
                _report.writeSection(page, new File(path));
        }
        catch (IOException e)
        {
            MessageDialog.openError(_browser.getShell(), TextFactory.getText("Error"), e.getLocalizedMessage());
        }
    }

    private ReportSection currentSection()
    {
        // Null before any navigation.
        return _position < 0 ? null : _history.get(_position);
    }

    /** The section whose page the location names, if it is a page of the shown report. */
    private ReportSection findLinkedSection(String location)
    {
        if (_report == null || _folder == null)
            return null;
        for (ReportSection page : _report.getPages())
            if (location.endsWith("/" + CompoundReport.getPageName(page)) && location.contains(_folder.getName()))
                return page;
        return null;
    }

    /** The file's path for a file URL ("file:/x" and "file:///x" alike), else the location. */
    private static String pathOf(String location)
    {
        try
        {
            return location.startsWith("file:") ? new File(URI.create(location)).getPath() : location;
        }
        catch (IllegalArgumentException e)
        {
            // A location that is no valid file URI is compared as it stands.
            return location;
        }
    }

    private void show(ReportSection section)
    {
        try
        {
            // The folder is made on the first show and reused for every later page, of this report
            // and of any later one.
            if (_folder == null)
                _folder = Files.createTempDirectory("report").toFile();
            File page = _report.writeSection(section, _folder);
            // Added before setUrl, so the path is already there when the browser reports the load
            // in changing().
            _requested.add(page.getPath());
            _browser.setUrl(page.toURI().toString());
        }
        catch (IOException | RuntimeException e)
        {
            // writeSection has already told the report's editor.
            Debug.log.out("BrowserReportViewer.show()", e);
        }
        // Listeners hear of the section even when writing it failed.
        for (ReportNavigationListener listener : _listeners)
            listener.navigationChanged(section);
    }

    private void deleteFolder()
    {
        // Set first, so changing() vetoes later loads even when no folder was ever made.
        _closed = true;
        if (_folder == null)
            return;
        File[] files = _folder.listFiles();
        // listFiles gives null when the folder cannot be listed.
        if (files != null)
            for (File file : files)
                file.delete();
        _folder.delete();
    }

    private Browser _browser;
    /**
     * The report being shown; navigateTo replaces it and clears the history when it changes.
     */
    private CompoundReport _report;
    private File _folder;
    private final List<ReportSection> _history = new ArrayList<ReportSection>();
    /**
     * Index of the shown section in _history; -1 while the history is empty.
     */
    private int _position = -1;
    /** Paths of the pages loaded but not yet seen in changing(); a page can be loaded twice. */
    private final List<String> _requested = new ArrayList<String>();
    /**
     * Set once the browser is disposed and never cleared.
     */
    private boolean _closed;
    private final List<ReportNavigationListener> _listeners = new ArrayList<ReportNavigationListener>();
}
