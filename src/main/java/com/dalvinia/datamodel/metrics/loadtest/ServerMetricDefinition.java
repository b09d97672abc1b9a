/*
 * Metric set of one monitored server. It carries how the server is monitored, the DataBlock of an
 * agent log that was merged into it, and a flag for a merge still waiting to be done.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.servers.ServerMonitorType;

/**
 * The metric set of one monitored server, how it was monitored, the agent log it came from (when its samples were
 * merged from a log) and whether such a merge is still pending.
 */
public class ServerMetricDefinition extends MetricSetDefinition
{
	public ServerMetricDefinition(int set_id, String server_name)
	{
		super(set_id, server_name, PredefinedMetricDefinition.SERVER_METRICS);
	}

	/** How the server was monitored (local, agent, HTTP...). */
	public ServerMonitorType serverMonitorType()
	{
		return _type;
	}

	public void setServerMonitorType(ServerMonitorType type)
	{
		_type = type;
	}

	/** The agent log merged into this set, or null. */
	public DataBlock getLogFile()
	{
		return _log_file;
	}

	public void setLogFile(DataBlock log)
	{
		_log_file = log;
	}

	public boolean hasMergePending()
	{
		return _merge_pending;
	}

	public void setMergePending(boolean pending)
	{
		_merge_pending = pending;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization the log is null while the merge-pending flag and the
	 * monitor type are kept.
	 */
	private transient DataBlock _log_file;
	private boolean _merge_pending;
	/**
	 * LOCAL until setServerMonitorType is called.
	 */
	private ServerMonitorType _type = ServerMonitorType.LOCAL;
}
