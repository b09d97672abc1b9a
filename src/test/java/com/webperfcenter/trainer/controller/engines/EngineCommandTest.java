/*
 * Checks that RemoteEngineConnection sends a diagnostic command and returns the engine's reply,
 * using a fake engine on a loopback socket. The fake engine thread accepts up to three
 * connections, reads one line from each, records it, and writes back a one-line answer. The
 * expected list at the end requires a VERSION line to come first, then one COMMAND line per
 * command. An ERROR reply must surface as an IOException.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvinia.net.hostname.HostPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** A diagnostic command (Engines view, "Send Command...") reaches a remote engine as one COMMAND line. */
class EngineCommandTest
{
    @Test
    void commandIsSentAndTheAnswerReturned() throws Exception
    {
        List<String> received = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, and binding to loopback keeps the fake engine
        // local; the backlog is 5.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            // With a 5 second accept timeout, the engine thread ends through IOException if fewer
            // connections arrive, rather than blocking forever.
            server.setSoTimeout(5000);
            Thread engine = new Thread(() -> {
                try
                {
                    // Three accepts match the three expected lines: the VERSION exchange and the
                    // two commands.
                    for (int i = 0; i < 3; i++)
                    {
                        try (Socket s = server.accept())
                        {
                            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                            received.add(line);
                            // VERSION gets "9.9", any line containing "bogus" gets "ERROR
                            // unknown", and everything else gets "OK 50".
                            String answer = line.startsWith("VERSION") ? "9.9" : line.contains("bogus") ? "ERROR unknown" : "OK 50";
                            s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                catch (IOException e)
                {
                    // the test fails on its own assertions
                }
            });
            // As a daemon, a thread still stuck in accept cannot keep the JVM alive after the
            // test.
            engine.setDaemon(true);
            engine.start();

            RemoteEngineConnection connection = new RemoteEngineConnection(new HostPort("127.0.0.1", server.getLocalPort()));
            assertEquals("OK 50", connection.receiveCommand(new Object[] { "setMaximumCapacity", 50 }));
            assertThrows(IOException.class, () -> connection.receiveCommand(new Object[] { "bogus" }));
            // The join waits up to 5 seconds, so the third line is recorded before the check
            // below.
            engine.join(5000);
        }
        assertEquals(List.of("VERSION", "COMMAND setMaximumCapacity 50", "COMMAND bogus"), received);
    }
}
