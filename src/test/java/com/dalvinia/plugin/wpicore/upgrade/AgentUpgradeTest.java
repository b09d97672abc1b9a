package com.dalvinia.plugin.wpicore.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.dalvinia.agent.RemoteAgentConnection;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.swt.SwtTestSupport;
import com.webperfcenter.standin.ServerAgentStandIn;

/**
 * The upgrade of an agent (the stand-in, in its own process and folder) sends the folders to keep
 * in step, with their files under their paths, and the agent then reports the new version, which
 * its configuration then holds.
 */
class AgentUpgradeTest
{
    @Test
    void anUpgradeSendsAFoldersFilesAndTheVersion() throws Exception
    {
        // A fake installation: these files are what the upgrade must reproduce in the agent's
        // folder.
        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve("lib/ext"));
        Files.write(home.resolve("lib/engine.jar"), new byte[] { 1, 2, 3 });
        Files.write(home.resolve("lib/ext/more.txt"), "more".getBytes());
        System.setProperty("wpicore.preferences", Files.createTempDirectory("prefs").toString());
        // The home and config properties point the upgrader at the fake installation.
        System.setProperty("wpicore.home", home.toString());
        System.setProperty("wpicore.config", Files.createDirectories(home.resolve("config")).toString());
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Path folder = Files.createTempDirectory("agent");
        // The child JVM shares this classpath and gets the port and starting version; inheritIO
        // shows its output here.
        Process agent = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ServerAgentStandIn.class.getName(), String.valueOf(port), "5.5.0")
            .directory(folder.toFile()).inheritIO().start();
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try
        {
            RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress("127.0.0.1", port), null);
            // Polls VERSION up to 50 times, 200 ms apart (about 10 seconds), until the child
            // accepts connections.
            for (int i = 0; i < 50; i++)
            {
                try
                {
                    config.getApplicationControl().call("VERSION");
                    break;
                }
                catch (java.io.IOException e)
                {
                    Thread.sleep(200);
                }
            }
            AtomicReference<IStatus> status = new AtomicReference<IStatus>();
            // The upgrader runs off the SWT thread because it opens a message, and the display
            // thread must stay free to pump events.
            Thread job = new Thread(() -> status.set(new BackgroundAgentUpgrader(List.of(config), shell).run(new NullProgressMonitor())));
            job.start();
            // the success message (its own event loop) is dismissed as soon as it shows
            Runnable dismiss = new Runnable()
            {
                public void run()
                {
                    for (Shell open : display.getShells())
                        if (open != shell)
                            open.close();
                    // Reschedules itself, so any dialog opened later is also closed within about
                    // 100 ms.
                    display.timerExec(100, this);
                }
            };
            display.timerExec(100, dismiss);
            assertTrue(SwtTestSupport.pumpUntil(display, () -> !job.isAlive()));
            // A negative delay cancels the pending dismiss timer.
            display.timerExec(-1, dismiss);

            // On failure, the message carries the exception of the first child status.
            assertTrue(status.get().isOK(), String.valueOf(status.get().getChildren()[0].getException()));
            assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(folder.resolve("lib/engine.jar")));
            assertEquals("more", Files.readString(folder.resolve("lib/ext/more.txt")));
            // The config folder holds no files, yet it must still be created in the agent's
            // folder.
            assertTrue(Files.isDirectory(folder.resolve("config")));
            assertEquals("6.0.0", config.getApplicationControl().call("VERSION"));
            // The configuration object must report the new version too, not just the live agent.
            assertEquals("6.0.0", config.getVersion().toString());
        }
        finally
        {
            shell.dispose();
            agent.destroy();
            System.clearProperty("wpicore.home");
            System.clearProperty("wpicore.config");
        }
    }

    @Test
    void anInfoAnswerHoldingOtherThanFileInformationIsRefused() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0))
        {
            Thread agent = new Thread(() -> {
                try (Socket socket = server.accept())
                {
                    InputStream in = socket.getInputStream();
                    // Skips the text command line, stopping at its newline or at end of stream,
                    // and then reads the one serialized request object.
                    while (in.read() > '\n')
                    {
                        // the command line
                    }
                    new ObjectInputStream(in).readObject();
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    // The answer is a list holding a java.io.File instead of the file information
                    // the client expects.
                    out.writeObject(new ArrayList<Object>(List.of(new File("lib"))));
                    out.flush();
                }
                catch (Exception e)
                {
                    // the refused answer may be cut short
                }
            });
            agent.start();
            RemoteAgentConnection connection = new RemoteAgentConnection(new InetSocketAddress("127.0.0.1", server.getLocalPort()), null);
            // The client is expected to reject the list's contents while reading them back.
            assertThrows(InvalidClassException.class, () -> connection.getInfoWithChildren(List.of(), null));
            // Joining makes sure the fake agent thread has finished before the server socket
            // closes.
            agent.join();
        }
    }
}
