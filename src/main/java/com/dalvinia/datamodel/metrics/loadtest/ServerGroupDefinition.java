/*
 * Groups the metric sets of the monitored servers, counts them (all of them, or only those
 * monitored with the advanced type) and removes a server set when asked.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.List;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.servers.ServerMonitorType;

/** Holds the metric sets of the monitored servers of a test. */
public class ServerGroupDefinition extends MetricSetDefinition
{
	public ServerGroupDefinition(int set_id)
	{
		super(set_id, "Servers");
	}

	@Override
	public List<ServerMetricDefinition> getSubsets()
	{
		// Narrows the return type to server sets.
		return typedSubsets();
	}

	public int getNumberServers()
	{
		return getSubsets().size();
	}

	/** The servers monitored by an advanced agent (a licensed feature). */
	public int getNumberAdvancedServers()
	{
		int count = 0;
		// Counts only sets whose monitor type is WP_ADVANCED; every other type, including the
		// default LOCAL, is left out.
		for (ServerMetricDefinition server : getSubsets())
			if (server.serverMonitorType() == ServerMonitorType.WP_ADVANCED)
				count++;
		return count;
	}

	public void removeSetDefinition(ServerMetricDefinition server)
	{
		getSubsets().remove(server);
	}

	public List<ServerMetricDefinition> getServerMetricDefinitions()
	{
		return typedSubsets();
	}

	private static final long serialVersionUID = 1L;
}
