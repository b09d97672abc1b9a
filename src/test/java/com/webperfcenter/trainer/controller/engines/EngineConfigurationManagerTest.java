/*
 * Tests EngineConfigurationManager with a temporary store file: listener events when engines are
 * added and removed, saving and rereading the list, a failed enable against a closed port, and
 * re-enabling on load. The last test runs RemoteEngineStandIn as a separate JVM so that a real
 * engine answers. waitForTasks is the barrier between steps: it submits a marker task and waits
 * until the manager's task queue has run it.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.hostname.HostPort;
import com.webperfcenter.standin.RemoteEngineStandIn;

/**
 * The engine list: its listeners, saving, and enabling an engine that does not answer.
 */
class EngineConfigurationManagerTest
{
    @Test
    void listenersHearOfAddedAndRemovedEnginesAndTheListIsSaved() throws Exception
    {
        File store = Files.createTempFile("engines", ".txt").toFile();
        EngineConfigurationManager manager = new EngineConfigurationManager(store);
        List<String> events = new CopyOnWriteArrayList<String>();
        manager.addListener(new EngineActivationListenerAdapter()
        {
            @Override
            public void engineConfigurationAdded(EngineConfiguration config)
            {
                events.add("added " + config.getEngineName());
            }

            @Override
            public void engineConfigurationRemoved(EngineConfiguration config)
            {
                events.add("removed " + config.getEngineName());
            }
        });
        HostPort address = new HostPort("127.0.0.1", 1);
        RemoteEngineConfiguration config = manager.getRemoteEngineConfiguration(address);
        // A second lookup by the same address returns the same object, not a new configuration.
        assertSame(config, manager.getRemoteEngineConfiguration(address));
        assertTrue(List.of(manager.getConfigurations()).contains(config));

        // The save runs as a manager task, so the test waits for it before a second manager
        // rereads the file.
        waitForTasks(manager);
        // The reread list holds two entries: the remote engine written to the file and one more
        // that the manager lists on its own.
        assertEquals(2, new EngineConfigurationManager(store).getConfigurations().length);

        manager.removeConfiguration(config);
        // Each event is heard exactly once and in order, added before removed.
        assertEquals(List.of("added " + config.getEngineName(), "removed " + config.getEngineName()), events);
        assertFalse(List.of(manager.getConfigurations()).contains(config));
    }

    @Test
    void enablingAnEngineThatDoesNotAnswerFailsAndSaysWhy() throws Exception
    {
        int port;
        // Opening and closing a ServerSocket yields a port that was free a moment ago, so nothing
        // should be listening on it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        RemoteEngineConfiguration config = new RemoteEngineConfiguration(new HostPort("127.0.0.1", port));
        // The enable fails with EngineValidationException, leaves the engine disabled, and puts
        // the same text in the status description.
        EngineValidationException e = assertThrows(EngineValidationException.class, config::enable);
        assertFalse(config.isEnabled());
        assertEquals(e.getMessage(), config.getStatusDescription());
    }

    @Test
    void anEngineSavedEnabledIsEnabledAgainOnLoad() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Process engine = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RemoteEngineStandIn.class.getName(), String.valueOf(port))
            .directory(Files.createTempDirectory("engine").toFile()).inheritIO().start();
        try
        {
            File store = Files.createTempFile("engines", ".txt").toFile();
            // The store line format is "host:port enabled".
            Files.writeString(store.toPath(), "127.0.0.1:" + port + " enabled\n");
            EngineConfiguration config = null;
            for (int i = 0; i < 50 && (config == null || !config.isEnabled()); i++)
            {
                Thread.sleep(200);
                EngineConfigurationManager manager = new EngineConfigurationManager(store);
                // Index 1 is the engine read from the file; index 0 is the entry the manager lists
                // on its own.
                config = manager.getConfigurations()[1];
                manager.enableSavedEngines();
                waitForTasks(manager);
            }
            assertTrue(config.isEnabled());
        }
        finally
        {
            // The process is destroyed in finally, so it does not outlive a failed assertion.
            engine.destroy();
        }
    }

    /**
     * Returns only after every task submitted before the marker has run, or fails after 5 seconds.
     */
    private static void waitForTasks(EngineConfigurationManager manager) throws Exception
    {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        manager.submitEngineTask(done::countDown);
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }
}
