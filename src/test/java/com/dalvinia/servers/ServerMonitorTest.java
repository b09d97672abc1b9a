/*
 * Tests server monitoring configuration. The first test starts a separate JVM on a free port and
 * retries until a remote agent configuration pointing at that port can be enabled. It then
 * installs an active monitoring service, kills the process, and expects the configuration to
 * become disabled. It works on the shared INSTANCE and a system property, so its finally block
 * removes what it added. The other two tests round-trip a text store of server lines through new
 * ServerMonitorConfigurationManager objects.
 */
package com.dalvinia.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.webperfcenter.standin.ServerAgentStandIn;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Server monitoring during a test, with the agent stand-in in its own process.
 */
class ServerMonitorTest
{
    @Test
    void anAgentThatStopsAnsweringDisablesItsConfiguration() throws Exception
    {
        // Sets the preferences location to a new, empty temp directory; as a system property it
        // stays set for any later test in the same JVM.
        System.setProperty("wpicore.preferences", Files.createTempDirectory("servers").toString());
        int port;
        // Binding port 0 lets the OS pick a free port, which is closed again so the child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The child JVM gets the test's own classpath and the port as its only argument; inheritIO
        // sends its output to the test console.
        Process agent = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ServerAgentStandIn.class.getName(), String.valueOf(port))
            .directory(Files.createTempDirectory("agent").toFile()).inheritIO().start();
        RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress("127.0.0.1", port), null);
        ServerMonitorConfigurationManager.INSTANCE.addConfiguration(config);
        try
        {
            // The child needs time to start listening, so enable() is retried every 200 ms;
            // validation failures are ignored until more than 50 retries (about ten seconds),
            // after which the last one fails the test.
            for (int i = 0; !config.isEnabled(); i++)
            {
                Thread.sleep(200);
                try
                {
                    config.enable();
                }
                catch (MonitorValidationException e)
                {
                    if (i > 50)
                        throw e;
                }
            }
            // Monitoring is made active before the agent is stopped, because the test expects the
            // lost agent to be noticed while a service is running.
            LoadProfile profile = new LoadProfile("lp");
            ServerMonitorConfigurationManager.INSTANCE.getMonitorManager()
                .setActiveService(new TestCollectionLiveService(new LoadtestResult(profile, null, profile.getMetricCollectionConfig())));
            agent.destroy();
            agent.waitFor();
            // Polls at most 50 times at 100 ms, about five seconds, and stops early once the
            // configuration is disabled.
            for (int i = 0; i < 50 && config.isEnabled(); i++)
                Thread.sleep(100);

            assertFalse(config.isEnabled());
        }
        finally
        {
            // Restores the shared INSTANCE for other tests; the second destroy covers failures
            // that happen before the agent was stopped above.
            ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().setActiveService(null);
            ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(config);
            agent.destroy();
        }
    }

    @Test
    void aServerLineThatCannotBeReadKeepsTheLaterServersAndIsSavedAgain() throws Exception
    {
        File store = Files.createTempFile("servers", ".txt").toFile();
        // The first line names a host that cannot be resolved, and a plain "local" server follows
        // it.
        Files.write(store.toPath(), List.of("windows unresolvable.invalid", "local"));
        ServerMonitorConfigurationManager manager = new ServerMonitorConfigurationManager(store);
        // Only "local" loads, so the unreadable line is skipped without stopping the reading of
        // the lines after it.
        assertEquals(1, manager.getConfigurations().size());
        manager.saveConfiguration();
        // Saving must write the skipped line back, so it is not dropped from the store.
        assertTrue(Files.readAllLines(store.toPath()).contains("windows unresolvable.invalid"));
    }

    @Test
    void anAgentAddedThroughASocksProxyIsReloadedWithItsProxy() throws Exception
    {
        File store = Files.createTempFile("servers", ".txt").toFile();
        // The reload below only sees this agent if adding it wrote it to the store.
        new ServerMonitorConfigurationManager(store).addConfiguration(new RemoteAgentServerMonitorConfiguration("agent.example", 4000,
            new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080))));
        ServerMonitorConfigurationManager reloaded = new ServerMonitorConfigurationManager(store);
        reloaded.saveConfiguration();
        // The expected line holds type, host and port, then proxy type, proxy host and proxy port,
        // separated by spaces.
        assertEquals(List.of("agent agent.example 4000 socks 127.0.0.1 1080"), Files.readAllLines(store.toPath()));
    }
}
