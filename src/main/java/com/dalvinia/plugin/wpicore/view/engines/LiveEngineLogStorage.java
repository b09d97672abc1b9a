package com.dalvinia.plugin.wpicore.view.engines;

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
 * The diagnostic log of a connected engine, fetched from the engine when it is read.
 */
class LiveEngineLogStorage implements IEncodedStorage
{
	LiveEngineLogStorage(String name, EngineMonitor monitor)
	{
		_name = name;
		_monitor = monitor;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			return new FileInputStream(_monitor.getEngine().downloadFile(LOG_NAME).getFile());
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e));
		}
	}

	public String getCharset()
	{
		return "UTF-8";
	}

	public IPath getFullPath()
	{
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

	/** The name of the diagnostic log in an engine's working folder. */
	static final String LOG_NAME = "wpc-diagnostic.log";
	private final String _name;
	private final EngineMonitor _monitor;
}
