/*
 * Lists a folder's files recursively first, then uploads them one at a time through a single
 * client built by S3FileUploader.createClient. After each file, every listener is told the
 * whole-number percentage done. A volatile cancel flag is checked before each file, so a cancel
 * lets the current file finish, stops the rest, and returns without an exception.
 */
package com.dalvinia.commandline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;

/**
 * Uploads every file under a folder to an S3 bucket, each under the key prefix followed by its
 * path inside the folder ("prefix/images/a.png"). Listeners hear the percentage of files done
 * after each file; cancel() stops before the next file.
 */
public class S3FolderUploader
{
    /** Told how far the upload is. */
    public interface Listener
    {
        void progressUpdate(int percent_done);
    }

    public S3FolderUploader(AWSCredentials credentials, String bucket, String key_prefix, File folder)
    {
        _credentials = credentials;
        _bucket = bucket;
        // Ensures exactly one slash between prefix and path. "reports" becomes "reports/", and an
        // empty prefix becomes "/".
        _key_prefix = key_prefix.endsWith("/") ? key_prefix : key_prefix + "/";
        _folder = folder;
    }

    public void addListener(Listener listener)
    {
        _listeners.add(listener);
    }

    public void cancel()
    {
        _cancelled = true;
    }

    public void execute()
    {
        List<String> paths = new ArrayList<String>();
        // The full list is built before uploading, so the percentage has a fixed total.
        listFiles(_folder, "", paths);
        AmazonS3 s3 = S3FileUploader.createClient(_credentials);
        try
        {
            // An empty folder runs no iterations, sends no progress and never divides by zero.
            for (int i = 0; i < paths.size() && !_cancelled; i++)
            {
                s3.putObject(_bucket, _key_prefix + paths.get(i), new File(_folder, paths.get(i)));
                for (Listener listener : _listeners)
                    listener.progressUpdate((i + 1) * 100 / paths.size());
            }
        }
        finally
        {
            s3.shutdown();
        }
    }

    private static void listFiles(File dir, String relative, List<String> paths)
    {
        // listFiles returns null when dir is not a directory or cannot be read, and that branch is
        // then skipped silently.
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            if (child.isDirectory())
                listFiles(child, relative + child.getName() + "/", paths);
            else
                paths.add(relative + child.getName());
        }
    }

    private final AWSCredentials _credentials;
    private final String _bucket;
    private final String _key_prefix;
    private final File _folder;
    /**
     * Copy-on-write, so listeners can be added from another thread while execute iterates them.
     */
    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    private volatile boolean _cancelled;
}
