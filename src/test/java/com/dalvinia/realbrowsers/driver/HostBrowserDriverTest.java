/*
 * Drives a real headless Chromium against small JDK HttpServer instances on loopback ports that
 * serve fixed HTML. Each test checks both what the server received and what the replay or
 * recording reported. Each test is skipped through Assumptions unless /usr/bin/chromium and
 * /usr/bin/chromedriver are executable. Two tests play a SteppedTestcase through a
 * HostBrowserDriver and SteppedBrowserVirtualUser, one plays through the Replayer singleton with a
 * breakpoint, and one records clicks through RealBrowserRecorder and WebDriverEventCollector. The
 * text helper turns plain strings into the data sources the actions take.
 */
package com.dalvinia.realbrowsers.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepCompletionMode;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.WebDriverEventCollector;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.Chrome;

class HostBrowserDriverTest
{
    @Test
    void playsSteppedTestcaseInHeadlessChromium() throws Exception
    {
        File chromium = new File("/usr/bin/chromium");
        // Skips the test rather than failing it when either binary is missing or not executable.
        Assumptions.assumeTrue(chromium.canExecute() && new File("/usr/bin/chromedriver").canExecute(), "no chromium/chromedriver");
        // A CopyOnWriteArrayList, because the handler adds from the server's threads while the
        // test thread reads the list.
        List<String> queries = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which getAddress().getPort() later reads; a
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String query = exchange.getRequestURI().getQuery();
            // Without a query the form page is served; with one, the result page echoes the query
            // minus its first two characters, so "q=hello" gives "You searched hello".
            String page = query == null
                ? "<html><head><title>Form</title></head><body><form action='/result'><input id='q' name='q'><button id='go'>Go</button></form></body></html>"
                : "<html><head><title>Result</title></head><body>You searched " + query.substring(2) + "</body></html>";
            // Only requests that carry a query are recorded, so loading the form itself leaves
            // queries empty.
            if (query != null)
                queries.add(query);
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length passed is the byte count, so the declared length matches what is written
            // even for non-ASCII text.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        HostBrowserDriver driver = new HostBrowserDriver(chromium.getPath(), null);
        driver.setHeadless(true);
        try
        {
            GotoUrlAction go = new GotoUrlAction();
            // The URL ends in "/" with no query, so the first page served is the form.
            go.setUrl(text("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            EnterTextAction type = new EnterTextAction();
            // Two locator kinds are used: ID for the text field, CSS for the button.
            type.setLocator(new ElementLocatorWithSingleDatasource(ElementLocatorDescriptor.ID, text("q")));
            type.setText(text("hello"));
            ClickElementAction click = new ClickElementAction();
            click.setLocator(new ElementLocatorWithSingleDatasource(ElementLocatorDescriptor.CSS, text("#go")));
            VerifyAction verify = new VerifyAction();
            // The condition holds only on the result page for q=hello, so it also proves that the
            // typing and the click took effect.
            verify.setCondition(new ComparisonCondition(BinaryComparison.CONTAINS, BrowserSources.TEXT_ON_PAGE, text("You searched hello")));
            SteppedTestcase tc = new SteppedTestcase();
            // A null target with INTO adds the steps in list order: go, type, click, verify.
            tc.moveSteps(Arrays.asList(new SingleActionStep(go), new SingleActionStep(type), new SingleActionStep(click),
                new SingleActionStep(verify)), null, SteppedTestcase.INTO);

            // run() plays every step before returning; the assertions that follow rely on this.
            BrowserTestcaseReplay replay = new SteppedBrowserVirtualUser(tc, null, driver, "chromium").run();
            assertTrue(replay.getErrors().isEmpty(), () -> "errors: " + replay.getErrors());
            // Exactly one request with a query arrives: the single form submit of q=hello.
            assertEquals(Arrays.asList("q=hello"), queries);
            assertEquals("Result", driver.getTitle());
            // A PNG file begins with one byte 0x89 followed by the ASCII letters "PNG", so bytes 1
            // to 3 show that the screenshot is PNG data.
            assertEquals("PNG", new String(driver.screenshot(), 1, 3, StandardCharsets.US_ASCII));
            // an element that is not there fails the step
            assertThrows(Exception.class, () -> driver.click("id=missing"));
        }
        finally
        {
            // Runs even when an assertion fails; stop(0) closes the server without waiting for
            // open exchanges.
            driver.close();
            server.stop(0);
        }
    }

    @Test
    void breakpointPausesSteppedReplayBeforeItsStep() throws Exception
    {
        Assumptions.assumeTrue(new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute(), "no chromium/chromedriver");
        // Sets the wpicore.preferences system property to a new temporary folder before
        // BrowserConfigurationManager is used; the property stays set for the rest of the JVM.
        System.setProperty("wpicore.preferences", Files.createTempDirectory("browsers").toString());
        List<String> paths = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Favicon requests are left out, so paths holds only the pages that the steps visit.
            if (!exchange.getRequestURI().getPath().equals("/favicon.ico"))
                paths.add(exchange.getRequestURI().getPath());
            // A length of -1 sends a 200 with no body, and close ends the exchange because no body
            // stream is used.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // the replayer starts the browser chosen for the replay: here a headless Chromium
        File script = Files.createTempFile("chromium", ".sh").toFile();
        // The script passes all its arguments on to Chromium and adds --headless=new, so whatever
        // the replayer passes still reaches the browser.
        Files.writeString(script.toPath(), "#!/bin/sh\nexec /usr/bin/chromium --headless=new \"$@\"\n");
        script.setExecutable(true);
        Chrome browser = new Chrome("headless chromium", "?", script);
        BrowserConfigurationManager.getInstance().addBrowser(browser);
        List<SingleActionStep> steps = new ArrayList<SingleActionStep>();
        // One Go-to-URL step per path, so the server's path log shows how far the replay got.
        for (String path : new String[] { "/a", "/b", "/c" })
        {
            GotoUrlAction go = new GotoUrlAction();
            go.setUrl(text("http://127.0.0.1:" + server.getAddress().getPort() + path));
            steps.add(new SingleActionStep(go));
        }
        // The breakpoint is on the step for /b: the replay should pause after /a is served and
        // before /b is requested.
        steps.get(1).setBreakpoint(true);
        SteppedTestcase tc = new SteppedTestcase();
        tc.moveSteps(steps, null, SteppedTestcase.INTO);
        Replayer replayer = Replayer.getInstance();
        replayer.setTestcase(null, tc);
        replayer.setBrowserSpecification(new BrowserSpecification(browser));
        replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
        try
        {
            // play() returns while the replay keeps running, so the loop polls isPaused every 100
            // ms for at most 30 seconds.
            replayer.play();
            for (long end = System.currentTimeMillis() + 30000; !replayer.isPaused() && System.currentTimeMillis() < end; )
                Thread.sleep(100);
            assertTrue(replayer.isPaused(), "paused at the breakpoint");
            // Only /a has been served at the pause, so the step with the breakpoint has not run
            // yet.
            assertEquals(Arrays.asList("/a"), paths);
            // The second play() resumes from the pause, and waitForStop blocks until the remaining
            // two steps have run.
            replayer.play();
            replayer.waitForStop();
            assertEquals(Arrays.asList("/a", "/b", "/c"), paths);
            assertTrue(tc.lastReplayIsSuccessful());
        }
        finally
        {
            // Stops any replay left running by a failed assertion, then removes the added browser
            // from the configuration manager so that it does not linger there.
            replayer.requestStop();
            replayer.waitForStop();
            BrowserConfigurationManager.getInstance().delete(browser);
            server.stop(0);
        }
    }

    @Test
    void pageLoadCompletionWaitsForThePageAnActionLeadsTo() throws Exception
    {
        Assumptions.assumeTrue(new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute(), "no chromium/chromedriver");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // one button changes the page in place, the other leaves it a moment after the click
            String page = exchange.getRequestURI().getPath().equals("/next") ? "<html><head><title>Next</title></head></html>"
                : "<html><head><title>Start</title></head><body><button id='stay' onclick='document.body.append(\"stayed\")'>stay</button>"
                    + "<button id='go' onclick='setTimeout(function() { location = \"/next\"; }, 300)'>go</button></body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        HostBrowserDriver driver = new HostBrowserDriver("/usr/bin/chromium", null);
        driver.setHeadless(true);
        try
        {
            GotoUrlAction go = new GotoUrlAction();
            go.setUrl(text("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            List<SingleActionStep> steps = new ArrayList<SingleActionStep>();
            steps.add(new SingleActionStep(go));
            // Both clicks wait for PAGE_LOAD completion. #stay loads no page at all, while #go
            // navigates to /next 300 ms after the click, so its step must wait for a load that
            // begins only after the click returns.
            for (String id : new String[] { "#stay", "#go" })
            {
                ClickElementAction click = new ClickElementAction();
                click.setLocator(new ElementLocatorWithSingleDatasource(ElementLocatorDescriptor.CSS, text(id)));
                SingleActionStep step = new SingleActionStep(click);
                step.setCompletionModel(new StepCompletionModel(StepCompletionMode.PAGE_LOAD, null));
                steps.add(step);
            }
            VerifyAction verify = new VerifyAction();
            // The title is "Next" only if the #go step waited until /next had loaded before the
            // verify step ran.
            verify.setCondition(new ComparisonCondition(BinaryComparison.EQUALS, BrowserSources.TITLE, text("Next")));
            steps.add(new SingleActionStep(verify));
            SteppedTestcase tc = new SteppedTestcase();
            tc.moveSteps(steps, null, SteppedTestcase.INTO);

            BrowserTestcaseReplay replay = new SteppedBrowserVirtualUser(tc, null, driver, "chromium").run();
            assertTrue(replay.getErrors().isEmpty(), () -> "errors: " + replay.getErrors());
        }
        finally
        {
            driver.close();
            server.stop(0);
        }
    }

    @Test
    void recordsClicksThatLeadToAnotherOrigin() throws Exception
    {
        Assumptions.assumeTrue(new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute(), "no chromium/chromedriver");
        // two origins; each page's link is clicked a second after it loaded, as a user would
        HttpServer[] servers = { HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) };
        for (HttpServer server : servers)
            server.createContext("/", exchange ->
            {
                String path = exchange.getRequestURI().getPath();
                // Root on server 0 links to /next on server 1, and any other path links to /end on
                // server 0, so the clicks cross between the two ports in both directions.
                String next = path.equals("/") ? "http://127.0.0.1:" + servers[1].getAddress().getPort() + "/next"
                    : "http://127.0.0.1:" + servers[0].getAddress().getPort() + "/end";
                // The link id comes from the path: "/" gives "link" and "/next" gives "nextlink",
                // matching the locators expected below; /end has no link, so the chain stops
                // there.
                String page = path.equals("/end") ? "<html><body>end</body></html>"
                    : "<html><body><a id='" + path.substring(1) + "link' href='" + next + "'>on</a>"
                        + "<script>setTimeout(function() { document.links[0].click(); }, 1000);</script></body></html>";
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            });
        for (HttpServer server : servers)
            server.start();
        File script = Files.createTempFile("chromium", ".sh").toFile();
        // The same wrapper script as in the breakpoint test, so the collector starts a headless
        // browser.
        Files.writeString(script.toPath(), "#!/bin/sh\nexec /usr/bin/chromium --headless=new \"$@\"\n");
        script.setExecutable(true);
        SteppedTestcase tc = new SteppedTestcase();
        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
        recorder.startRecording(tc, new WptRepository(), null);
        try
        {
            // Opens server 0's root page; from there the pages' own scripts do the clicking.
            new WebDriverEventCollector(script.getPath(), "http://127.0.0.1:" + servers[0].getAddress().getPort() + "/").start();
            // Polls for up to 20 seconds until three steps exist, then waits one more second so
            // that a fourth step recorded late would show up in the comparison.
            for (long end = System.currentTimeMillis() + 20000; tc.getChildSteps().size() < 3 && System.currentTimeMillis() < end; )
                Thread.sleep(100);
            Thread.sleep(1000);
            List<String> steps = new ArrayList<String>();
            for (Step step : tc.getChildSteps())
                steps.add(step.getAction() instanceof ClickElementAction ? "click " + ((ClickElementAction)step.getAction()).getLocator() : step.getDescription());
            // One go-to step for the start page, then one click per link, including the click that
            // leads to the other origin.
            assertEquals(Arrays.asList("Go to URL", "click id=link", "click id=nextlink"), steps);
        }
        finally
        {
            // Recording is switched off in finally so that it does not stay on after a failed
            // assertion.
            recorder.setRecording(false);
            for (HttpServer server : servers)
                server.stop(0);
        }
    }

    /**
     * The raw cast, with its warnings suppressed, gives the fixed-value source the
     * DataSource<RealBrowser> type that the action setters take; each call creates its own
     * user-initiated context.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static DataSource<RealBrowser> text(String value)
    {
        return (DataSource) new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
    }
}
