/*
 * Drives the group replay controller against local JDK HTTP servers bound to ephemeral ports. One
 * test timestamps each request to check the think-time wait between pages. One records which
 * repository the singleton Replayer holds as each testcase starts. One presses Cancel in the SWT
 * monitor dialog, then runs the group on a second thread. Each test points "wpicore.preferences"
 * at a fresh temp folder. The first two tests restore the singleton's think-time generator or
 * listener in finally blocks, so later tests see it unchanged.
 */
package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.playback.MultipleReplayMonitorDialog;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.replay.RecordedTTG;

/** A group replay waits the think times the replayer was given and replays each testcase with its repository. */
class MultipleReplayControllerTest
{
	@Test
	void groupReplayWaitsRecordedThinkTimes() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("multireplay").toString());
		// Server handler threads append to this list while the test thread reads it, so it is a
		// copy-on-write list.
		List<Long> times = new CopyOnWriteArrayList<Long>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Records the arrival time of each request; only the gap between the two is asserted.
			times.add(System.currentTimeMillis());
			byte[] body = "<html>ok</html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Replayer replayer = Replayer.getInstance();
		try
		{
			HTTPTestCase testcase = new HTTPTestCase("tc");
			for (String path : new String[] { "/a.html", "/b.html" })
			{
				HttpTransaction txn = new HttpTransaction();
				txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + server.getAddress().getPort() + path));
				WebPage page = new WebPage(txn);
				// Each page records a 1500 ms delay, and the assertion below accepts a gap of 1400
				// ms or more, a 100 ms margin.
				page.setTimeDelay(1500);
				testcase.add(page);
			}
			// as the advanced replay sets the chosen think time before starting the group
			replayer.setThinkTimeGenerator(new RecordedTTG());
			// The repository list holds one null entry beside the one testcase; run() is called on
			// this thread, so the assertions see the finished group.
			new MultipleReplayController(Arrays.asList((Repository) null), Arrays.asList(testcase)).run();
			assertEquals(2, times.size());
			assertTrue(times.get(1) - times.get(0) >= 1400, "the second page waits its recorded think time");
		}
		finally
		{
			// The Replayer is a process-wide singleton, so the generator is reset for the tests
			// that follow.
			replayer.setThinkTimeGenerator(null);
			server.stop(0);
		}
	}

	@Test
	void groupOfTwoRepositoriesReplaysEachTestcaseWithItsRepository() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("multireplay").toString());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "<html>ok</html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Maps each testcase to the repository the Replayer held when that testcase's replay was
		// about to start.
		Map<Object, Repository> played_with = new ConcurrentHashMap<Object, Repository>();
		BaseReplayListener listener = new BaseReplayListener()
		{
			@Override
			public void aboutToStartReplay()
			{
				// Reads both values from the singleton at start time, which is when the controller
				// must already have switched repositories.
				played_with.put(Replayer.getInstance().getTestcase(), Replayer.getInstance().getRepository());
			}
		};
		Replayer.getInstance().addReplayerListener(listener);
		try
		{
			Repository first = new WptRepository();
			Repository second = new WptRepository();
			HTTPTestCase a = new HTTPTestCase("a");
			HTTPTestCase b = new HTTPTestCase("b");
			a.add(new WebPage(transaction("http://127.0.0.1:" + server.getAddress().getPort() + "/a.html")));
			b.add(new WebPage(transaction("http://127.0.0.1:" + server.getAddress().getPort() + "/b.html")));
			first.addTestcase(a);
			second.addTestcase(b);
			// The lists pair by position, so a belongs to first and b belongs to second.
			new MultipleReplayController(Arrays.asList(first, second), Arrays.asList(a, b)).run();
			assertEquals(1, a.getNumberReplays());
			assertEquals(1, b.getNumberReplays());
			// assertSame checks identity, because two fresh WptRepository objects could otherwise
			// compare equal.
			assertSame(first, played_with.get(a));
			assertSame(second, played_with.get(b));
		}
		finally
		{
			Replayer.getInstance().removeReplayerListener(listener);
			server.stop(0);
		}
	}

	@Test
	void cancelClosesTheMonitorDialogWhenTheGroupEnds() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("multireplay").toString());
		Display display = Display.getDefault();
		AsyncUpdater.getInstance().setDisplay(display); // as the plug-in does when it starts
		Shell parent = new Shell(display);
		try
		{
			MultipleReplayController controller = new MultipleReplayController(Arrays.asList((Repository) null),
				Arrays.asList(new HTTPTestCase("tc")));
			MultipleReplayMonitorDialog dialog = new MultipleReplayMonitorDialog(parent, controller);
			dialog.create();
			Shell shell = dialog.getShell();
			// Cancel is pressed before the group runs, so the dialog can only close once the group
			// reports its end, not at the click.
			button(shell, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, null);
			// the group reports its end from its own thread, as StartMultipleReplayCommand runs it
			Thread thread = new Thread(controller::run);
			thread.start();
			thread.join();
			// Pumps SWT events on this thread for up to 5 seconds, sleeping 10 ms whenever the
			// queue is empty, so the end notification posted from the other thread can dispose the
			// shell.
			long end = System.currentTimeMillis() + 5000;
			while (!shell.isDisposed() && System.currentTimeMillis() < end)
				if (!display.readAndDispatch())
					Thread.sleep(10);
			assertTrue(shell.isDisposed(), "the cancelled dialog closes");
		}
		finally
		{
			parent.dispose();
		}
	}

	/**
	 * Searches the control tree depth-first and returns the first Button whose label matches
	 * exactly, or null when there is none.
	 */
	private static Button button(Composite parent, String text)
	{
		for (Control child : parent.getChildren())
		{
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			Button found = child instanceof Composite ? button((Composite) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static HttpTransaction transaction(String url)
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET(url));
		return txn;
	}
}
