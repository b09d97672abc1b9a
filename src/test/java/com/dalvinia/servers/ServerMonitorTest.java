package com.dalvinia.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.monitoring.LinuxPerformanceMonitor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Server monitoring: the local counters, the monitors of a running test and the listeners.
 */
class ServerMonitorTest
{
    @Test
    void localMonitorReadsThisMachinesMemory() throws Exception
    {
        double memory = new LinuxPerformanceMonitor().getCounter(PredefinedCounterDescriptor.MEMORY_UTILIZATION);
        assertTrue(memory > 0 && memory < 100, "memory " + memory);
    }

    @Test
    void enabledMonitorsPublishSamplesToTheActiveTest() throws Exception
    {
        ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(Files.createTempFile("servers", ".txt").toFile());
        List<String> events = new CopyOnWriteArrayList<String>();
        manager.addListener(new ServerMonitorConfigurationListener()
        {
            public void configurationAdded(ServerMonitorConfiguration config)
            {
                events.add("added");
            }

            public void configurationRemoved(ServerMonitorConfiguration config)
            {
                events.add("removed");
            }

            public void configurationStateChanged(ServerMonitorConfiguration config)
            {
            }
        });
        LocalServerMonitorConfiguration config = new LocalServerMonitorConfiguration();
        manager.addConfiguration(config);
        config.enable();
        assertEquals(1, manager.getNumberEnabledConfigurations());

        LoadtestResult result = new LoadtestResult(new LoadProfile("lp"), null, null);
        LiveMetricService service = new LiveMetricService(result);
        manager.getMonitorManager().setActiveService(service);
        ServerMetricDefinition def = config.getMonitor().getCurrentDefinitions();
        assertNotNull(def);
        IMetricSet set = null;
        for (long end = System.currentTimeMillis() + 3000; set == null && System.currentTimeMillis() < end; Thread.sleep(50))
            set = result.getMetricSetMap().getSet(def.getSetId());
        manager.getMonitorManager().setActiveService(null);
        assertNotNull(set);
        Object memory = set.getSamples().get(0).getMetric(def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT));
        assertTrue((Double)memory > 0);

        manager.removeConfiguration(config);
        assertEquals(List.of("added", "removed"), events);
        assertNull(config.getMonitor());
    }

    @Test
    void anAgentThatDoesNotAnswerIsNotEnabled() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress("127.0.0.1", port), Proxy.NO_PROXY);
        assertThrows(MonitorValidationException.class, config::enable);
        assertTrue(!config.isEnabled());
    }
}
