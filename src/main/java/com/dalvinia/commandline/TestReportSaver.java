/*
 * Creates the target folder if needed, then drives a ReportExporter step by step over the result's
 * report. Before each step it checks the cancel flag, and after each step it reports progress
 * computed from the exporter's work counts. The exporter is closed whether the export completes,
 * fails or is cancelled.
 */
package com.dalvinia.commandline;

import java.io.File;
import java.io.IOException;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.util.progress.CancelledOperationException;

/**
 * Writes the load test report of a result as HTML files (index.html and what it links to) into a
 * folder, telling its listener the percentage done after each step. cancel() stops it before the
 * next step, and execute() then throws CancelledOperationException.
 */
public class TestReportSaver
{
    /** Told how far the report is. */
    public interface Listener
    {
        void progressUpdate(int percent_done);
    }

    public TestReportSaver(LoadtestResult result, File folder)
    {
        _result = result;
        _folder = folder;
    }

    public void setListener(Listener listener)
    {
        _listener = listener;
    }

    public void cancel()
    {
        _cancelled = true;
    }

    public void execute() throws Exception
    {
        // An existing folder is reused; otherwise it is created with its parents, and a failure to
        // create it throws before any export work.
        if (!_folder.isDirectory() && !_folder.mkdirs())
            throw new IOException("cannot create " + _folder);
        ReportExportConfig config = new ReportExportConfig(new LoadtestReport2(_result));
        // The report is named after the target folder.
        config._name = _folder.getName();
        config._destination = _folder;
        ReportExporter exporter = new ReportExporter(config);
        try
        {
            while (exporter.hasMoreWork())
            {
                // Checked before each step, so a cancel lets the running step finish and then
                // throws.
                if (_cancelled)
                    throw new CancelledOperationException("report generation cancelled");
                exporter.doWork();
                // Skips progress when the total work is zero, which avoids a division by zero.
                if (_listener != null && exporter.workToDo() > 0)
                    _listener.progressUpdate((int) (100L * exporter.workDone() / exporter.workToDo()));
            }
        }
        finally
        {
            exporter.close();
        }
    }

    private final LoadtestResult _result;
    private final File _folder;
    /**
     * Volatile, so a listener or cancel set from another thread is seen by the loop.
     */
    private volatile Listener _listener;
    private volatile boolean _cancelled;
}
