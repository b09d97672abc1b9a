package com.dalvinia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * File helpers.
 */
public class FileUtilities
{
    public static byte[] loadFile(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    public static void saveTextFile(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies source over target (replacing it). */
    public static void copyFile(File source, File target) throws IOException
    {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Moves source to target, replacing target (copy and delete when a rename is not possible). */
    public static void moveDataFile(File source, File target) throws IOException
    {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the folder and all it holds; true when nothing is left. */
    public static boolean deleteDirectoryAndContents(File dir)
    {
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                    deleteDirectoryAndContents(child);
                else
                    child.delete();
            }
        }
        return dir.delete() || !dir.exists();
    }

    /** The lines of the text, trimmed, without blank lines and '#' comment lines. */
    public static ArrayList<String> readTextLines(String text) throws IOException
    {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
                lines.add(line);
        }
        return lines;
    }

    /** The name with characters that are not allowed in file names replaced by '_'. */
    public static String suggestFileName(String name)
    {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }
}
