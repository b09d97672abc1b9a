/*
 * Exports a storage's bytes to a file the user picks in a save dialog, and reports any failure in
 * an error dialog.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves the content of a storage (a request or response part) to a file the user picks.
 */
public class ContentExportAction
{
	/** Asks for a file (suggesting the storage's name) and writes the content to it. */
	public static void export(Shell shell, IStorage storage)
	{
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText(TextFactory.getText("ContentView.export.title"));
		dialog.setFileName(storage.getName());
		// The dialog asks before replacing an existing file, so the copy below may overwrite
		// without asking again.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// A cancelled dialog returns null, and nothing is written.
		if (path == null)
		{
			return;
		}
		try (InputStream in = storage.getContents())
		{
			// A storage without a stream still produces an empty file.
			if (in == null)
			{
				Files.write(new File(path).toPath(), new byte[0]);
			}
			else
			{
				// Files.copy fails on an existing file without REPLACE_EXISTING, and the file
				// exists whenever the user confirmed overwriting.
				Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from getContents, is reported with the path and the
			// exception's message.
			MessageDialog.openError(shell, TextFactory.getText("ContentView.export.title"), TextFactory.getText("ContentView.export.failed", new Object[]{path, e.getMessage()}));
		}
	}
}
