/*
 * Looks up desktop icons for files by their extension, through the SWT program associated with it.
 * getFileSystemImage caches one Image per extension in a static map that is never emptied, so
 * callers must not dispose what it returns. getFileSystemImageDescriptor skips the cache and
 * builds a new descriptor on each call. Both use findImageData, which yields null when the name
 * has no extension or no program is registered for it.
 */
package com.dalvinia.plugin.wpicore.image;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * The icons the desktop shows for files, found through the program that opens them; kept for
 * the life of the display.
 */
public class FileSystemImages
{
    /** @return the file's icon, or null when the desktop has none for it. */
    public static ImageDescriptor getFileSystemImageDescriptor(File file)
    {
        ImageData data = findImageData(file);
        return data == null ? null : ImageDescriptor.createFromImageData(data);
    }

    /** @return the file's icon, or null when the desktop has none for it; not to be disposed. */
    public static synchronized Image getFileSystemImage(File file)
    {
        String key = extension(file);
        // Tests containsKey rather than null, so a miss is stored as null and is not looked up
        // again.
        if (!IMAGES.containsKey(key))
        {
            ImageData data = findImageData(file);
            // Keyed by extension, so "a.txt" and "b.txt" share one Image.
            IMAGES.put(key, data == null ? null : new Image(Display.getCurrent(), data));
        }
        return IMAGES.get(key);
    }

    private static ImageData findImageData(File file)
    {
        String extension = extension(file);
        Program program = extension.length() == 0 ? null : Program.findProgram(extension);
        return program == null ? null : program.getImageData();
    }

    private static String extension(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Keeps the dot and only the last suffix: "report.pdf" gives ".pdf" and "x.tar.gz" gives
        // ".gz". A name with no dot gives an empty key, which findImageData treats as having no
        // icon.
        return dot < 0 ? "" : name.substring(dot);
    }

    private static final Map<String, Image> IMAGES = new HashMap<String, Image>();
}
