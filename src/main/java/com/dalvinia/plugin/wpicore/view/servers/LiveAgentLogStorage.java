package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.agent.RemoteAgentConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The diagnostic log of a connected monitoring agent, fetched from the agent when it is read.
 */
class LiveAgentLogStorage implements IEncodedStorage
{
	LiveAgentLogStorage(String name, RemoteAgentConfiguration agent)
	{
		_name = name;
		_agent = agent;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			return new FileInputStream(_agent.getApplicationControl().downloadFile(LOG_NAME).getFile());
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

	/** The name of the diagnostic log in an agent's working folder. */
	static final String LOG_NAME = "wpc-diagnostic.log";
	private final String _name;
	private final RemoteAgentConfiguration _agent;
}
