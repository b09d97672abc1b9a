/*
 * Drives the shared load test controller through short runs on the local engine against an
 * embedded HTTP server on loopback, then checks the server's request counts and the measurements
 * kept in each result. The server counts every request and answers 404 for paths containing
 * missing. It gives /login responses a per-request cookie and records the query and cookie of
 * every other request, so tests can see what each virtual user sent. A helper builds a two-user
 * profile, each test starts the controller and polls until it is idle, and another helper reads
 * the final summary sample.
 */
package com.webperfcenter.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacityAnalysis;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.dalvinia.util.Duration;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;

/**
 * Runs short load tests on the local engine against a local server.
 */
class LoadtestControllerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The wpicore.preferences property is pointed at a fresh temporary directory before any
        // test runs.
        System.setProperty("wpicore.preferences", Files.createTempDirectory("loadtest").toString());
        // Port 0 picks a free port; tests read it back through getAddress to build their URLs.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            // The count goes up before the response is sent, so a test that reads it after the
            // controller is idle sees every request.
            _requests.incrementAndGet();
            // A login cookie takes the running count, so the seventh request gets sess=u7. Other
            // requests record their query and Cookie header, such as "name=ann sess=u7", or "null
            // null" when the request has neither.
            boolean missing = exchange.getRequestURI().getPath().contains("missing");
            // the login page sets a cookie of its own for each user; the other pages' requests are kept
            if (exchange.getRequestURI().getPath().equals("/login"))
                exchange.getResponseHeaders().add("Set-Cookie", "sess=u" + _requests.get() + "; Path=/");
            else
                _seen.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "<html>ok</html>".getBytes();
            // The 404 answers are what the tests count as failed transactions and errors.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
    }

    @AfterAll
    static void stop()
    {
        _server.stop(0);
    }

    /** Two users running the pages three times each, or for a minute when not to completion. */
    private static LoadtestResult profile(boolean to_completion, String... paths)
    {
        HTTPTestCase testcase = new HTTPTestCase("tc");
        for (String path : paths)
        {
            HttpTransaction txn = new HttpTransaction();
            txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + _server.getAddress().getPort() + path));
            WebPage page = new WebPage(txn);
            page.setTimeDelay(50);
            testcase.add(page);
        }
        LoadProfile profile = new LoadProfile("lp");
        LoadProfileEntry entry = new LoadProfileEntry(testcase);
        // When run to completion each user plays the testcase three times, so two users on two
        // pages send 2 × 3 × 2 = 12 requests.
        entry.setMaximumRepeats(to_completion ? 3 : 0);
        profile.add(entry);
        // Two users from the start and none added later.
        profile.setTestPlan(new RampTestPlan(2, 0, 1000, 2, 0));
        profile.setTestDurationConfiguration(to_completion ? new RunToCompletionConfiguration()
            : new FixedDurationConfiguration(new Duration(1, Duration.Unit.MINUTES)));
        // A sample every 500 ms leaves at least one summary sample even in a short run.
        profile.setSamplePeriod(new Duration(500, Duration.Unit.MILLISECONDS));
        return new LoadtestResult(profile, null, profile.getMetricCollectionConfig());
    }

    private static Object last(LoadtestResult result, PredefinedMetricDefinition metric)
    {
        // The last summary sample holds the totals for the whole run, which is why the tests
        // compare it with whole-run request counts.
        TestSummaryMetricDefinition def = result.getDefinition().getTestSummaryDefinition();
        IMetricSet set = result.getMetricSetMap().getSet(def.getSetId());
        List<? extends ISample> samples = set.getSamples();
        return samples.get(samples.size() - 1).getMetric(def.findDefinitionIndex(metric));
    }

    private static void waitForIdle(LoadtestController controller, long max_ms) throws InterruptedException
    {
        // Polls every 50 ms until IDLE or the deadline, then asserts IDLE. The controller is one
        // shared instance, so a run left going would otherwise spill into the next test.
        long end = System.currentTimeMillis() + max_ms;
        while (controller.getStatus() != LoadtestController.IDLE && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(LoadtestController.IDLE, controller.getStatus());
    }

    @Test
    void runsTwoUsersToCompletionAndRecordsMeasurements() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        List<Integer> events = new CopyOnWriteArrayList<Integer>();
        // A copy-on-write list, so events added while the test later reads the list stay
        // consistent.
        iProcessListener listener = (ProcessEvent e) -> events.add(e.getType());
        controller.addListener(listener);
        LoadtestResult result = profile(true, "/a", "/missing");
        controller.setLoadtest(result, null);
        // The server's count carries over from earlier tests, so only the difference from here is
        // compared.
        int before = _requests.get();
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);
        controller.removeListener(listener);

        // 12 requests are sent, half of them to /missing: 6 failed transactions, 6 errors, and 2
        // users × 3 passes = 6 completed testcases.
        assertEquals(12, _requests.get() - before);
        assertEquals(12L, last(result, PredefinedMetricDefinition.HITS));
        assertEquals(6L, last(result, PredefinedMetricDefinition.TXN_FAILED));
        assertEquals(6L, last(result, PredefinedMetricDefinition.CASES_COMPLETED));
        assertEquals(6, result.getErrors().size());
        assertTrue(result.getStopTime() >= result.getStartTime());
        // STOPPING must be the last event, after RUNNING was seen.
        assertTrue(events.contains(ProcessEvent.RUNNING) && events.get(events.size() - 1) == ProcessEvent.STOPPING);
    }

    @Test
    void repeatsHoldOnlyWhenRunToCompletionWhereZeroIsOnePass() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        // a test of a minute plays on past the entry's one repeat
        LoadtestResult fixed = profile(false, "/a");
        // One repeat on a one-minute fixed-duration run.
        fixed.getLoadProfile().getEntries().get(0).setMaximumRepeats(1);
        controller.setLoadtest(fixed, null);
        int before = _requests.get();
        controller.start(System.currentTimeMillis());
        // The run is fixed at a minute, so it is halted after two seconds.
        Thread.sleep(2000);
        controller.halt();
        waitForIdle(controller, 3000);
        // More than four requests in two seconds shows that the users kept playing past their one
        // repeat.
        assertTrue(_requests.get() - before > 4, "requests: " + (_requests.get() - before));

        // run to completion with repeats 0: each of the two users plays one pass and the test ends
        LoadtestResult once = profile(true, "/a");
        // Run to completion with repeats 0: each of the two users plays a single pass.
        once.getLoadProfile().getEntries().get(0).setMaximumRepeats(0);
        controller.setLoadtest(once, null);
        before = _requests.get();
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);
        // Two users, one pass and one page give 2 requests and 2 completed testcases.
        assertEquals(2, _requests.get() - before);
        assertEquals(2L, last(once, PredefinedMetricDefinition.CASES_COMPLETED));
    }

    @Test
    void haltStopsALongTestAtOnce() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        LoadtestResult result = profile(false, "/a");
        controller.setLoadtest(result, null);
        controller.start(System.currentTimeMillis());
        // Long enough for the first 500 ms sample period to pass before the halt.
        Thread.sleep(700);
        assertEquals(LoadtestController.RUNNING, controller.getStatus());
        long halted = System.currentTimeMillis();
        controller.halt();
        waitForIdle(controller, 3000);
        // The test was set to last a minute, yet the controller must be idle within three seconds
        // of halt.
        assertTrue(System.currentTimeMillis() - halted < 3000);
        assertTrue(result.getNumberSamples() >= 1);
    }

    @Test
    void aUserTakenOffByAReplanStopsWithTheTest() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        // The second page's delay is set to 3000 below, so users are still waiting before /b when
        // the plan changes.
        LoadtestResult result = profile(false, "/a", "/b");
        ((HTTPTestCase)result.getLoadProfile().getEntries().get(0).getITestcase()).getPage(1).setTimeDelay(3000);
        controller.setLoadtest(result, null);
        controller.start(System.currentTimeMillis());
        // Half a second lets both users start and reach their wait; the next line swaps in a
        // one-user plan through the running harness.
        Thread.sleep(500);
        // one user of two is taken off while it thinks before /b
        ((SteppedLiveTestPlanHarness)controller.getActiveTestPlan()).setTestPlan(new RampTestPlan(1, 0, 1000, 1, 60000).createTestPlan());
        Thread.sleep(1000);
        controller.halt();
        waitForIdle(controller, 3000);
        // After idle no request may arrive. Waiting 2.5 s more covers the rest of the 3000 delay,
        // so a user taken off that woke and sent /b would be caught here.
        int requests = _requests.get();
        Thread.sleep(2500);
        assertEquals(requests, _requests.get());
    }

    @Test
    void eachUserSendsTheCookieItsResponseSetAndADatasetValue() throws Exception
    {
        // A repository in a new temporary directory supplies the users dataset to the controller
        // through setLoadtest.
        Repository repository = RepositoryManager.getInstance().openNewRepository(Files.createTempDirectory("lt").resolve("t.wpt").toFile());
        repository.addDataset(new DataSet("users", new String[] { "name" }, new String[][] { { "ann", "bob" } }));
        LoadtestResult result = profile(true, "/login");
        // The recorded request carries its own cookie and name=zed. The run must send the login
        // cookie in its place and a dataset value instead of zed.
        String recorded = "GET /page?name=zed HTTP/1.1\r\nHost: 127.0.0.1:" + _server.getAddress().getPort() + "\r\nCookie: sess=v4abc2\r\n\r\n";
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream(recorded.getBytes(StandardCharsets.ISO_8859_1))));
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        // The three characters zed in the fixed request text are replaced by a source that reads
        // field name of dataset users.
        txn.setRequestDataSource((RequestDataSource)new FixedValueSource(init, recorded).replaceRegion(recorded.indexOf("zed"), 3,
            new DatasetParameterSource(init, new ParamID("users", "name")), DataSourceReplacementConflictHandler.NEVER_REPLACE));
        ((HTTPTestCase)result.getLoadProfile().getEntries().get(0).getITestcase()).add(new WebPage(txn));
        // One repeat, so each of the two users sends /page once: one record per user.
        result.getLoadProfile().getEntries().get(0).setMaximumRepeats(1);
        // Earlier tests also record requests, so the list is cleared first.
        _seen.clear();
        LoadtestController controller = LoadtestController.getInstance();
        controller.setLoadtest(result, repository);
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);
        RepositoryManager.getInstance().closeWithoutSave(repository);

        assertEquals(2, _seen.size());
        // The two records differ, so neither user repeated the other's cookie and name pair.
        assertEquals(2, new HashSet<String>(_seen).size());
        for (String seen : _seen)
            assertTrue(seen.matches("name=(ann|bob) sess=u\\d+"), seen);
        // each user holds a dataset row of its own
        assertTrue(_seen.stream().anyMatch(seen -> seen.startsWith("name=ann")) && _seen.stream().anyMatch(seen -> seen.startsWith("name=bob")), _seen.toString());
    }

    @Test
    void aUserThatEndsLetsItsRowOfANonSharableDatasetGo() throws Exception
    {
        Repository repository = RepositoryManager.getInstance().openNewRepository(Files.createTempDirectory("lt").resolve("t.wpt").toFile());
        repository.addDataset(new DataSet("one", new String[] { "name" }, new String[][] { { "ann" } }));
        // two users on a one-row dataset: the second starts while the first runs and takes the row after it ended
        LoadtestResult result = profile(true, "/a");
        // One user at first and one more after a step, up to two.
        result.getLoadProfile().setTestPlan(new RampTestPlan(1, 1, 1000, 2, 0));
        // No Cookie header here, so only the query's dataset value is checked.
        String recorded = "GET /page?name=zed HTTP/1.1\r\nHost: 127.0.0.1:" + _server.getAddress().getPort() + "\r\n\r\n";
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream(recorded.getBytes(StandardCharsets.ISO_8859_1))));
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        txn.setRequestDataSource((RequestDataSource)new FixedValueSource(init, recorded).replaceRegion(recorded.indexOf("zed"), 3,
            new DatasetParameterSource(init, new ParamID("one", "name")), DataSourceReplacementConflictHandler.NEVER_REPLACE));
        WebPage page = new WebPage(txn);
        // The page's long delay keeps the first user running, holding the only row, when the
        // second one starts.
        page.setTimeDelay(1300);
        ((HTTPTestCase)result.getLoadProfile().getEntries().get(0).getITestcase()).add(page);
        result.getLoadProfile().getEntries().get(0).setMaximumRepeats(1);
        _seen.clear();
        LoadtestController controller = LoadtestController.getInstance();
        controller.setLoadtest(result, repository);
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);
        RepositoryManager.getInstance().closeWithoutSave(repository);

        // No error was recorded and ann was sent twice, so the row passed from the first user to
        // the second when the first ended.
        assertEquals(0, result.getErrors().size(), String.valueOf(result.getErrors()));
        assertEquals(2, _seen.stream().filter(seen -> seen.startsWith("name=ann")).count(), _seen.toString());
    }

    @Test
    void demoProfileRunsAtMostTheLicensedUsers() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        // The licensed user limit; the plan below asks for five users more than that.
        long limit = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
        LoadtestResult result = profile(true, "/a");
        LoadProfile profile = result.getLoadProfile();
        profile.setTestPlan(new RampTestPlan(limit + 5, 0, 1000, limit + 5, 0));
        profile.getEntries().get(0).setMaximumRepeats(1);
        // The profile's own estimate is already capped at the limit.
        assertEquals(limit, profile.getEstimatedMaxUsers());
        controller.setLoadtest(result, null);
        int before = _requests.get();
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);

        // One pass of one page per user, so the request count equals the number of users that
        // actually ran.
        assertEquals(limit, _requests.get() - before);
        assertTrue(result.getMaxUsers() <= limit);
    }

    @Test
    void pageSetsAndMaximumPageDurationAreFilled() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        LoadtestResult result = profile(true, "/a", "/b");
        controller.setLoadtest(result, null);
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);

        // Entry 0's page step 1 is the second page, /b, named by its URL.
        PageStepMetricSetDefinition page = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0)
            .getPageStepMetricDefinitions().get(1);
        assertEquals("http://127.0.0.1:" + _server.getAddress().getPort() + "/b", page.getName());
        MetricSetAnalysisFacade pages = new MetricSetAnalysisFacade(page, result.getMetricSetMap().getSet(page.getSetId()));
        // 2 users × 3 passes complete /b six times.
        assertEquals(6.0, pages.getTotal(page.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED)));
        // The maximum page duration is filled in both the page set and the test summary.
        assertNotNull(pages.getMaximum(page.findDefinitionIndex(PredefinedMetricDefinition.MAX_PAGE_DUR)));
        TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
        assertNotNull(new MetricSetAnalysisFacade(summary, result.getMetricSetMap().getSet(summary.getSetId()))
            .getMaximum(summary.findDefinitionIndex(PredefinedMetricDefinition.MAX_PAGE_DUR)));
    }

    @Test
    void capacityLevelsCountEachPageOnce() throws Exception
    {
        LoadtestController controller = LoadtestController.getInstance();
        LoadtestResult result = profile(true, "/a", "/missing");
        // A 100 ms sample period spreads the run over several samples, so the analysis must add
        // pages from more than one.
        result.getLoadProfile().setSamplePeriod(new Duration(100, Duration.Unit.MILLISECONDS));
        controller.setLoadtest(result, null);
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);

        // one level holding every sample (0 to 2 users): its pages are the test's pages
        UserCapacityAnalysis analysis = new UserCapacityAnalysis(result, result.getDefinition().getTestSummaryDefinition(),
            Arrays.asList(new UserLevel(1, 1)), null, null);
        // Summed over all levels, 12 pages means 2 users × 3 passes × 2 pages, with no page
        // counted twice across samples.
        long pages = 0, failed = 0;
        for (UserCapacityAnalysis.LevelResult level : analysis.getLevelResults())
        {
            pages += level._pages;
            failed += level._failures;
        }
        assertTrue(result.getNumberSamples() > 1);
        assertEquals(12L, pages);
        // The failures must match the summary's total of failed pages.
        assertEquals(last(result, PredefinedMetricDefinition.TOTAL_PAGES_FAILED), failed);
    }

    @Test
    void aTestcaseLifespanGivesTheUserTheNextRowInItsNextIteration() throws Exception
    {
        Repository repository = RepositoryManager.getInstance().openNewRepository(Files.createTempDirectory("lt").resolve("t.wpt").toFile());
        DataSet fruit = new DataSet("fruit", new String[] { "name" }, new String[][] { { "apple", "banana", "cherry" } });
        // With a testcase lifespan, the user moves to the next row at each iteration.
        fruit.setLifespan(DataSet.LIFESPAN_TESTCASE);
        repository.addDataset(fruit);
        // No helper pages; the only page is the dataset request added below.
        LoadtestResult result = profile(true);
        String recorded = "GET /page?name=zed HTTP/1.1\r\nHost: 127.0.0.1:" + _server.getAddress().getPort() + "\r\n\r\n";
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream(recorded.getBytes(StandardCharsets.ISO_8859_1))));
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        txn.setRequestDataSource((RequestDataSource)new FixedValueSource(init, recorded).replaceRegion(recorded.indexOf("zed"), 3,
            new DatasetParameterSource(init, new ParamID("fruit", "name")), DataSourceReplacementConflictHandler.NEVER_REPLACE));
        ((HTTPTestCase)result.getLoadProfile().getEntries().get(0).getITestcase()).add(new WebPage(txn));
        // A single user, so the rows come in order over the helper's three repeats.
        result.getLoadProfile().setTestPlan(new RampTestPlan(1, 0, 1000, 1, 0));
        _seen.clear();
        LoadtestController controller = LoadtestController.getInstance();
        controller.setLoadtest(result, repository);
        controller.start(System.currentTimeMillis());
        waitForIdle(controller, 8000);
        RepositoryManager.getInstance().closeWithoutSave(repository);

        // No login page ran and no cookie was recorded, so each record ends in null.
        assertEquals(Arrays.asList("name=apple null", "name=banana null", "name=cherry null"), _seen);
    }

    /**
     * Shared by all tests and written from the server's handler threads, hence the atomic counter
     * and the copy-on-write list.
     */
    private static HttpServer _server;
    private static final AtomicInteger _requests = new AtomicInteger();
    private static final List<String> _seen = new CopyOnWriteArrayList<String>();
}
