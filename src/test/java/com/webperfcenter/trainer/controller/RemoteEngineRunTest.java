/*
 * Runs load tests on remote engines reached over loopback sockets. One test uses a real engine
 * process started from the test's own class path. The others use in-thread fake engines that read
 * one command line per connection, answer it, and record every command that arrives after RUN.
 * This lets the tests check what the controller sends to an engine it has lost, or to one whose
 * run stream opens slowly when a stop is asked for. Each test points preferences at a fresh
 * directory, enables the remote configuration, disables the local engine and removes the
 * configuration afterwards.
 */
package com.webperfcenter.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.standin.RemoteEngineStandIn;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.VUProfileStep;
import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;
import com.dalvinia.util.Duration;

/**
 * A load test on a remote engine (the engine stand-in, its own process) against a local server:
 * it plays the testcase and its pages are measured in their sets. An engine lost in a test (a
 * local socket whose stream closes, or that refuses a command) is sent nothing more and is one error.
 */
class RemoteEngineRunTest
{
    @Test
    void remoteEnginePlaysAPostWithItsBody() throws Exception
    {
        System.setProperty("wpicore.preferences", Files.createTempDirectory("remote").toString());
        List<String> posts = new CopyOnWriteArrayList<String>();
        // Records each request's method and body, and answers 200 with no body (a length of -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        int port;
        // Binds port 0 only to learn a free port, then closes the socket so the engine process can
        // listen there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The engine is its own JVM on the test's class path, given the port as its argument and a
        // fresh working directory.
        Process engine = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RemoteEngineStandIn.class.getName(), String.valueOf(port))
            .directory(Files.createTempDirectory("engine").toFile()).inheritIO().start();
        EngineConfiguration config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", port));
        try
        {
            // Retries enable every 200 ms while the engine starts, and rethrows the failure only
            // after more than 50 attempts, about ten seconds.
            for (int i = 0; !config.isEnabled(); i++)
            {
                Thread.sleep(200);
                try
                {
                    config.enable();
                }
                catch (Exception e)
                {
                    if (i > 50)
                        throw e;
                }
            }
            // Content-Length 10 matches the ten bytes of name=carol.
            String post = "POST /submit HTTP/1.1\r\nHost: 127.0.0.1:" + server.getAddress().getPort()
                + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 10\r\n\r\nname=carol";
            HttpTransaction txn = new HttpTransaction();
            txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream(post.getBytes(StandardCharsets.ISO_8859_1))));
            HTTPTestCase testcase = new HTTPTestCase("tc");
            testcase.add(new WebPage(txn));
            LoadProfile profile = new LoadProfile("lp");
            LoadProfileEntry entry = new LoadProfileEntry(testcase);
            entry.setMaximumRepeats(1);
            profile.add(entry);
            profile.setVUProfile(new VUProfileStep(1, 0, new Duration(1, Duration.Unit.SECONDS), new Duration(1, Duration.Unit.SECONDS), 1, false, true));
            profile.setTestDurationConfiguration(new RunToCompletionConfiguration());
            LoadtestResult result = new LoadtestResult(profile, null, profile.getMetricCollectionConfig());
            // the remote engine alone (a local engine left enabled would get no user and never complete)
            LocalEngineConfiguration.INSTANCE.disable();
            LoadtestController controller = LoadtestController.getInstance();
            controller.setLoadtest(result, null);
            controller.start(System.currentTimeMillis());
            // Polls for up to ten seconds for the run to end; the assertions follow either way.
            for (int i = 0; i < 100 && controller.isActive(); i++)
                Thread.sleep(100);

            // Exactly one POST, with its body, reached the server: the engine played one pass and
            // sent the body.
            assertEquals(List.of("POST name=carol"), posts);
            PageStepMetricSetDefinition page = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0)
                .getPageStepMetricDefinitions().get(0);
            assertEquals(1.0, new MetricSetAnalysisFacade(page, result.getMetricSetMap().getSet(page.getSetId()))
                .getTotal(page.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED)));
        }
        finally
        {
            // Runs even on failure, so the configuration, engine process and server do not carry
            // into other tests.
            EngineConfigurationManager.INSTANCE.removeConfiguration(config);
            engine.destroy();
            server.stop(0);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void anEngineLostIsSentNothingMoreAndIsOneError(boolean refuses) throws Exception
    {
        System.setProperty("wpicore.preferences", Files.createTempDirectory("lost").toString());
        // an engine that takes the test, then closes its stream at once, or keeps it open but
        // refuses the first change of users: lost, though it still listens
        List<String> after_run = new CopyOnWriteArrayList<String>();
        // Each connection to this listener carries one command and its answer.
        ServerSocket listener = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // A one-element array, so the accept thread's lambda can set the flag.
        boolean[] ran = new boolean[1];
        List<Socket> streams = new CopyOnWriteArrayList<Socket>();
        Thread engine = new Thread(() -> {
            while (!listener.isClosed())
            {
                try
                {
                    Socket socket = listener.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    StringBuilder line = new StringBuilder();
                    // Reads one line byte by byte; a zero byte or the end of the stream (-1) also
                    // ends it.
                    for (int c; (c = in.read()) > 0 && c != '\n';)
                        line.append((char)c);
                    String[] f = line.toString().split(" ");
                    if (ran[0])
                        after_run.add(f[0]);
                    // For PUT, f[2] is the length of the data that follows, which is read and
                    // dropped.
                    if (f[0].equals("PUT"))
                        in.readFully(new byte[Integer.parseInt(f[2])]);
                    // The flag is set after the recording check above, so RUN itself is never
                    // recorded.
                    ran[0] |= f[0].equals("RUN");
                    // VERSION gets 6.0.0 and PING gets PONG. A refusing engine answers USERS with
                    // an error; every other command gets OK.
                    socket.getOutputStream().write((f[0].equals("VERSION") ? "6.0.0\n" : f[0].equals("PING") ? "PONG\n"
                        : refuses && f[0].equals("USERS") ? "ERROR refused\n" : "OK\n").getBytes(StandardCharsets.UTF_8));
                    // A refusing engine keeps the RUN connection open, so it is lost only through
                    // the refused command; otherwise the run stream closes at once.
                    if (refuses && f[0].equals("RUN"))
                        streams.add(socket);
                    else
                        socket.close();
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        });
        // Daemon, so the accept loop cannot keep the JVM alive.
        engine.setDaemon(true);
        engine.start();
        EngineConfiguration config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", listener.getLocalPort()));
        try
        {
            config.enable();
            LocalEngineConfiguration.INSTANCE.disable();
            HTTPTestCase testcase = new HTTPTestCase("tc");
            HttpTransaction txn = new HttpTransaction();
            // The fake engine plays nothing, so the page's target on port 9 is never contacted.
            txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: 127.0.0.1:9\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1))));
            testcase.add(new WebPage(txn));
            LoadProfile profile = new LoadProfile("lp");
            profile.add(new LoadProfileEntry(testcase));
            // one user more every 300 ms: the users change after the engine is lost
            profile.setTestPlan(new RampTestPlan(1, 1, 300, 5, 0));
            profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(1, Duration.Unit.MINUTES)));
            LoadtestResult result = new LoadtestResult(profile, null, profile.getMetricCollectionConfig());
            LoadtestController controller = LoadtestController.getInstance();
            controller.setLoadtest(result, null);
            controller.start(System.currentTimeMillis());
            // Two seconds covers several 300 ms steps after the loss before endTest ends the
            // one-minute run.
            Thread.sleep(2000);
            controller.endTest();
            for (int i = 0; i < 50 && controller.isActive(); i++)
                Thread.sleep(100);

            // After a closed stream nothing more is sent. A refusing engine gets only the refused
            // USERS, with no later change of users or stop.
            assertEquals(refuses ? List.of("USERS") : List.of(), after_run);
            // The loss is recorded as exactly one error with the EngineConnectivity.LOST
            // description.
            assertEquals(1, result.getErrors().stream().filter(e -> EngineConnectivity.LOST.equals(e.getDescription())).count());
        }
        finally
        {
            EngineConfigurationManager.INSTANCE.removeConfiguration(config);
            // Closing the listener makes accept throw, which ends the engine loop.
            listener.close();
            for (Socket stream : streams)
                stream.close();
        }
    }

    @Test
    void aStopWhileTheRunStreamOpensIsSentOnceItIsOpen() throws Exception
    {
        System.setProperty("wpicore.preferences", Files.createTempDirectory("slow").toString());
        // an engine slow to take the test, that ends the run when told to stop
        List<String> after_run = new CopyOnWriteArrayList<String>();
        ServerSocket listener = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Holds the RUN connection, on which the engine reports DONE.
        Socket[] stream = new Socket[1];
        Thread engine = new Thread(() -> {
            while (!listener.isClosed())
            {
                try
                {
                    Socket socket = listener.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    StringBuilder line = new StringBuilder();
                    for (int c; (c = in.read()) > 0 && c != '\n';)
                        line.append((char)c);
                    String[] f = line.toString().split(" ");
                    // stream[0] is set only after RUN is answered, so recording starts with the
                    // next command.
                    if (stream[0] != null)
                        after_run.add(f[0]);
                    if (f[0].equals("PUT"))
                        in.readFully(new byte[Integer.parseInt(f[2])]);
                    // The answer to RUN is delayed by a second, so the halt at 500 ms comes while
                    // the run stream is still opening.
                    if (f[0].equals("RUN"))
                        Thread.sleep(1000);
                    socket.getOutputStream().write((f[0].equals("VERSION") ? "6.0.0\n" : f[0].equals("PING") ? "PONG\n" : "OK\n").getBytes(StandardCharsets.UTF_8));
                    // A STOP ends the run by writing DONE on the held RUN connection.
                    if (f[0].equals("STOP"))
                        stream[0].getOutputStream().write("DONE\n".getBytes(StandardCharsets.UTF_8));
                    if (f[0].equals("RUN"))
                        stream[0] = socket;
                    else
                        socket.close();
                }
                catch (IOException | InterruptedException e)
                {
                    // closed
                }
            }
        });
        engine.setDaemon(true);
        engine.start();
        EngineConfiguration config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", listener.getLocalPort()));
        try
        {
            config.enable();
            LocalEngineConfiguration.INSTANCE.disable();
            HTTPTestCase testcase = new HTTPTestCase("tc");
            HttpTransaction txn = new HttpTransaction();
            txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: 127.0.0.1:9\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1))));
            testcase.add(new WebPage(txn));
            LoadProfile profile = new LoadProfile("lp");
            profile.add(new LoadProfileEntry(testcase));
            profile.setTestPlan(new RampTestPlan(1, 0, 1000, 1, 0));
            profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(1, Duration.Unit.MINUTES)));
            LoadtestController controller = LoadtestController.getInstance();
            controller.setLoadtest(new LoadtestResult(profile, null, profile.getMetricCollectionConfig()), null);
            controller.start(System.currentTimeMillis());
            // 500 ms falls inside the engine's one-second delay on RUN.
            Thread.sleep(500);
            controller.halt();
            for (int i = 0; i < 50 && controller.isActive(); i++)
                Thread.sleep(100);

            // STOP arrived after the run stream opened, so the controller held the halt until
            // then.
            assertTrue(after_run.contains("STOP"));
        }
        finally
        {
            EngineConfigurationManager.INSTANCE.removeConfiguration(config);
            listener.close();
            if (stream[0] != null)
                stream[0].close();
        }
    }
}
