/*
 * Debug log that prints every entry to standard output and also writes it to a UTF-8 file, unless
 * the file can't be opened. The file is opened once, truncated, in the constructor, and both
 * writing and reading back are synchronized on the logger. This keeps entries from different
 * threads whole and stops copyLogContents from reading halfway through a write.
 */
package com.webperfcenter.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * Debug log that writes each entry to the console and to a log file. The default log file is
 * {@code wpc-diagnostic.log} in the settings folder (or the path in the system property
 * {@code wpc.debug.log}); it is started afresh for each run.
 */
public class FileAndConsoleLogger extends Debug
{
    public FileAndConsoleLogger(File logfile)
    {
        Writer writer = null;
        if (logfile != null)
        {
            try
            {
                // Opening with append set to false empties any existing file.
                writer = new OutputStreamWriter(new FileOutputStream(logfile, false), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                // When the file can't be opened, the logger works on the console alone instead of
                // failing.
                System.err.println("Debug log file unavailable: " + logfile + " - " + e);
            }
        }
        _writer = writer;
        // _log_file is null exactly when there is no writer, which is what getLogFile and
        // copyLogContents rely on.
        _log_file = writer == null ? null : logfile;
    }

    static FileAndConsoleLogger createDefault()
    {
        String path = System.getProperty("wpc.debug.log");
        // The system property, when set, takes the place of the file in the preferences folder.
        return new FileAndConsoleLogger(path != null ? new File(path) : new File(SystemProperties.getPreferencesFile("wpc-diagnostic.log")));
    }

    /**
     * @return the log file, or null when the log is written to the console only.
     */
    public File getLogFile()
    {
        return _log_file;
    }

    /**
     * Appends everything logged so far to the buffer.
     */
    public synchronized void copyLogContents(StringBuilder buffer)
    {
        // A console-only log has nothing to copy.
        if (_log_file == null)
            return;
        try
        {
            // Flushing first makes sure the bytes read from disk hold every entry written so far.
            _writer.flush();
            buffer.append(new String(Files.readAllBytes(_log_file.toPath()), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // A read failure is reported inside the copied text instead of being thrown to the
            // caller.
            buffer.append("(debug log unreadable: ").append(e).append(")\n");
        }
    }

    @Override
    protected synchronized void write(String entry)
    {
        // The console line is written before the file, so it appears even when the file write
        // fails.
        System.out.println(entry);
        if (_writer == null)
            return;
        try
        {
            _writer.write(entry);
            _writer.write(System.lineSeparator());
            // Flushing after every entry keeps the file complete even if the process stops
            // abruptly.
            _writer.flush();
        }
        catch (IOException e)
        {
            System.err.println("Debug log write failed: " + e);
        }
    }

    private final Writer _writer;
    private final File _log_file;
}
