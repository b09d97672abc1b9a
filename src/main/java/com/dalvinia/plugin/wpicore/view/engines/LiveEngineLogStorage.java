/*
 * Gives Eclipse read access to the diagnostic log of a connected engine. Every read downloads the
 * log file again through a LogSource and opens the downloaded file. The package constructor gets
 * that source from the monitor's engine. The protected constructor accepts any source.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The diagnostic log of a connected engine (or monitoring agent), fetched from it when it is read.
 */
public class LiveEngineLogStorage implements IEncodedStorage
{
	/** Where the log is fetched from. */
	public interface LogSource
	{
		SerializableFile downloadFile(String name) throws IOException;
	}

	LiveEngineLogStorage(String name, EngineMonitor monitor)
	{
		// The lambda looks up monitor.getEngine() on each download, not just once when this object
		// is created.
		this(name, file -> monitor.getEngine().downloadFile(file));
	}

	protected LiveEngineLogStorage(String name, LogSource source)
	{
		_name = name;
		_source = source;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			// Each call downloads a fresh copy. The returned stream reads the local file that the
			// download produced.
			return new FileInputStream(_source.downloadFile(LOG_NAME).getFile());
		}
		catch (IOException e)
		{
			// Download failures become a CoreException carrying the original exception, so they
			// fit the IStorage contract.
			throw new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e));
		}
	}

	public String getCharset()
	{
		// The log is always decoded as UTF-8.
		return "UTF-8";
	}

	public IPath getFullPath()
	{
		// The log has no workspace path.
		return null;
	}

	public String getName()
	{
		return _name;
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public <T> T getAdapter(Class<T> adapter)
	{
		return null;
	}

	/** The name of the diagnostic log in an engine's or agent's working folder. */
	static final String LOG_NAME = "wpc-diagnostic.log";
	private final String _name;
	private final LogSource _source;
}
