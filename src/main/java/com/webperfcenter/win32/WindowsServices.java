/*
 * Starts a Windows system information report (msinfo32) into a temporary .nfo file. It returns a
 * handle for waiting on the report, fetching it and deleting it. On other systems, or when the
 * start fails, the handle has no process and no file, so finish returns at once and getFile gives
 * null.
 */
package com.webperfcenter.win32;

import java.io.File;
import java.io.IOException;

import com.webperfcenter.util.Debug;

/**
 * Services of the Windows system.
 */
public class WindowsServices
{
    /**
     * Starts writing the full Windows system information report (msinfo32) to a temporary .nfo
     * file. Elsewhere, or when it can't start, the generator gives no file.
     */
    public static SystemInfoGenerator startFullInfoGenerator()
    {
        SystemInfoGenerator generator = new SystemInfoGenerator();
        // Checks the os.name prefix; any other system gets an empty generator without a process
        // being started.
        if (!System.getProperty("os.name", "").startsWith("Windows"))
            return generator;
        try
        {
            // The temp file is created before the process starts, and its path is passed to
            // msinfo32 as the output file.
            generator._file = File.createTempFile("sysinfo", ".nfo");
            generator._process = new ProcessBuilder("msinfo32", "/nfo", generator._file.getAbsolutePath()).start();
        }
        catch (IOException e)
        {
            Debug.log.out("WindowsServices.startFullInfoGenerator() - unable to run msinfo32", e);
            // Deleting here clears _file, so a failed start gives null from getFile.
            generator.deleteFile();
        }
        return generator;
    }

    /**
     * A running system information report.
     */
    public static class SystemInfoGenerator
    {
        /**
         * Waits for the report to be written.
         */
        public void finish() throws InterruptedException
        {
            if (_process != null)
                _process.waitFor();
        }

        /**
         * @return the report, or null when none was written.
         */
        public File getFile()
        {
            // A file that is still empty, such as one whose report isn't written yet, counts as no
            // report.
            return _file != null && _file.length() > 0 ? _file : null;
        }

        public void deleteFile()
        {
            if (_file != null)
                _file.delete();
            _file = null;
        }

        private File _file;
        private Process _process;
    }
}
