/*
 * Exports a report as a zip. The base exporter writes the pages into a fresh temporary directory,
 * and the doWork() call that writes the last page also copies every file there into _destination
 * as entries under _name/. close() must still be called to empty and remove the temporary
 * directory.
 */
package com.dalvinia.report.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a report into a zip file: the pages are written to a temporary folder, then zipped
 * under a folder named after the export once the last page is written.
 */
public class ReportArchiveExporter extends ReportExporter
{
	/** All exports hold pre-rendered HTML pages, so the precompiled flag changes nothing. */
	public ReportArchiveExporter(ReportExportConfig config, boolean precompiled)
	{
		super(config, temporaryFolder());
	}

	private static File temporaryFolder()
	{
		try
		{
			return Files.createTempDirectory("report").toFile();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String doWork() throws IOException
	{
		String title = super.doWork();
		// hasMoreWork() turns false only after the last page, so the zip is written exactly once,
		// during that final call.
		if (!hasMoreWork())
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(_config._destination)))
			{
				// Only the files directly inside the folder are archived, each as a flat entry.
				for (File file : _folder.listFiles())
				{
					zip.putNextEntry(new ZipEntry(_config._name + "/" + file.getName()));
					Files.copy(file.toPath(), zip);
					zip.closeEntry();
				}
			}
		return title;
	}

	/** Removes the temporary folder. */
	@Override
	public void close()
	{
		File[] files = _folder.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		_folder.delete();
	}
}
