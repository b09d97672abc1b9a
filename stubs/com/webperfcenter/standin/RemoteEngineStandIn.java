package com.webperfcenter.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.VirtualUser;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.util.Error;

/**
 * Stand-in for a remote load engine (a host program), for runs on this machine: listens on
 * 127.0.0.1 (port from the first argument, 1099 unless given) and speaks the line protocol of
 * RemoteEngineConnection. "RUN file users elapsed_ms" runs the load profile and datasets sent
 * before in that file: each user replays its testcase with its own state through the replay's
 * VirtualUser.play, with the think times, repeats (in a test run to completion) and delays of its profile entry, and the run
 * streams back on the same connection, as they happen, "TXN e p t ms failed wait_ms request_bytes
 * response_bytes", "PAGE e p ms failed", "CASE e", "ERROR length e p t" followed by the serialized
 * error (e the index of the entry in the profile, p of the page in its testcase, t of the
 * transaction in its page), and every half second "STATUS users status cpu% vm_memory%"; "DONE"
 * ends it once its users have stopped. "USERS file n" changes the run's users, "STOP file
 * now|case" stops them (runs of several controllers are kept apart by their file), "COMMAND name
 * args" runs the engine commands runGC, resetErrorLimiter, setMaximumCapacity and setGlobalVariable. Its version (second argument),
 * files, log and upgrade are those of ServerAgentStandIn; its IP aliasing files those of the local
 * engine (LocalPlaybackEngine), in its working folder, where its users take their addresses from.
 */
public class RemoteEngineStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        ServerAgentStandIn._version = args.length > 1 ? args[1] : "6.0.0";
        // the engine's settings folder, where its IP aliasing files are kept, is its working folder
        if (System.getProperty("wpicore.preferences") == null)
            System.setProperty("wpicore.preferences", ".");
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            ServerAgentStandIn.log("engine listening on " + port);
            while (true)
            {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket)
    {
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] f = ServerAgentStandIn.readLine(in).split(" ", 2);
            if (!"PING".equals(f[0]) && !"IDLE".equals(f[0]) && !"GET".equals(f[0]))
                ServerAgentStandIn.log(String.join(" ", f));
            switch (f[0])
            {
            case "PING":
                ServerAgentStandIn.write(out, "PONG");
                break;
            case "IDLE":
                boolean idle = true;
                for (Run run : RUNS.values())
                    idle &= run._done;
                ServerAgentStandIn.write(out, String.valueOf(idle));
                break;
            case "RUN":
                String[] a = f[1].split(" ");
                Run started = new Run(a[0], Long.parseLong(a[2]), out);
                RUNS.put(a[0], started);
                ServerAgentStandIn.write(out, "OK");
                started.setUsers(Integer.parseInt(a[1]));
                started.waitForEnd();
                break;
            case "USERS":
            case "STOP":
                String[] u = f[1].trim().split(" ");
                Run run = RUNS.get(u[0]);
                if (run == null)
                    ServerAgentStandIn.write(out, "ERROR no run " + u[0]);
                else
                {
                    if (f[0].equals("USERS"))
                        run.setUsers(Integer.parseInt(u[1]));
                    else
                        run.stop("now".equals(u[1]));
                    ServerAgentStandIn.write(out, "OK");
                }
                break;
            case "COMMAND":
                ServerAgentStandIn.write(out, command(f[1].split(" ")));
                break;
            case "GET":
                // the interfaces files as the local engine keeps them: this machine's addresses
                // detected afresh, a configuration file not there answered as length -1
                String name = Paths.get(f[1].trim()).getFileName().toString();
                if ((name.equals(NetworkAddressFactory.INTERFACE_DETECTION_FILE) || name.equals(NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE))
                    && !new LocalPlaybackEngine().downloadFile(name).getFile().exists())
                    ServerAgentStandIn.write(out, "-1");
                else
                    ServerAgentStandIn.answer(f, in, out);
                break;
            default:
                ServerAgentStandIn.answer(f, in, out);
            }
        }
        catch (Exception e)
        {
            ServerAgentStandIn.log("failed: " + e);
        }
    }

    /** The engine commands of the Engines view. */
    private static String command(String[] c)
    {
        switch (c[0])
        {
        case "runGC":
            System.gc();
            return "OK";
        case "resetErrorLimiter":
            _errors_sent = 0;
            return "OK";
        case "setMaximumCapacity":
            // for the runs of the test it is sent in: a run started later has no cap
            for (Run run : RUNS.values())
                run._capacity = Integer.parseInt(c[1]);
            return "OK";
        case "setGlobalVariable":
            // for the runs of the test it is sent in, as the capacity: a run started later has no variable
            for (Run run : RUNS.values())
            {
                run._globals.put(c[1], c.length > 2 ? c[2] : "");
                for (UserState state : run._states)
                    state.setVariable(c[1], run._globals.get(c[1]).getBytes(StandardCharsets.UTF_8));
            }
            return "OK";
        default:
            return "ERROR unknown engine command " + c[0];
        }
    }

    /** One load test on this engine. */
    private static class Run
    {
        @SuppressWarnings("unchecked")
        Run(String file, long elapsed_ms, OutputStream out) throws IOException, ClassNotFoundException
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(Paths.get(file).getFileName().toFile())))
            {
                _profile = (LoadProfile)in.readObject();
                _datasets = (List<DataSet>)in.readObject();
                for (int e = 0; e < _profile.getEntries().size(); e++)
                    if (_profile.getEntries().get(e).getITestcase() instanceof HTTPTestCase)
                        for (int i = 0; i < Math.max(1, _profile.getEntries().get(e).getWeight()); i++)
                            _entries.add(e);
            }
            _start_time = System.currentTimeMillis() - elapsed_ms;
            _out = out;
        }

        synchronized void setUsers(int users)
        {
            users = Math.min(users, _capacity);
            if (_stopping || _entries.isEmpty())
                return;
            while (_users.size() < users)
            {
                User user = new User(_entries.get(_users.size() % _entries.size()));
                _users.add(user);
                user.start();
            }
            while (_users.size() > users)
                _users.remove(_users.size() - 1).stop(false);
        }

        synchronized void stop(boolean now)
        {
            _stopping = true;
            for (User user : _users)
                user.stop(now);
            notifyAll();
        }

        synchronized int running()
        {
            int running = 0;
            for (User user : _users)
                if (!user._ended)
                    running++;
            return running;
        }

        /** Until it is stopped, or every user has run its testcase the most times allowed. */
        void waitForEnd() throws InterruptedException
        {
            Thread status = new Thread(() -> {
                while (!_done)
                {
                    sendStatus(_stopping ? "Stopping" : "Running");
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            });
            status.setDaemon(true);
            status.start();
            synchronized (this)
            {
                while (!_stopping && (_users.isEmpty() || running() > 0) && !_lost)
                    wait(200);
            }
            for (User user : new ArrayList<User>(_users))
                user.join();
            _done = true;
            sendStatus("Stopped");
            send("DONE", null);
            ServerAgentStandIn.log("run ended");
        }

        private void sendStatus(String status)
        {
            Runtime vm = Runtime.getRuntime();
            java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            double load = os.getSystemLoadAverage();
            send("STATUS " + running() + " " + status + " " + (load < 0 ? "-" : String.valueOf(Math.min(100.0, load * 100 / os.getAvailableProcessors())))
                + " " + (vm.totalMemory() - vm.freeMemory()) * 100.0 / vm.maxMemory(), null);
        }

        /** Writes the event line, or the error of the transaction the line names; a controller gone stops the users. */
        synchronized void send(String line, Error error)
        {
            try
            {
                if (error == null)
                    ServerAgentStandIn.write(_out, line);
                else
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream objects = new ObjectOutputStream(bytes))
                    {
                        objects.writeObject(error);
                    }
                    ServerAgentStandIn.write(_out, "ERROR " + bytes.size() + " " + line);
                    _out.write(bytes.toByteArray());
                    _out.flush();
                }
            }
            catch (IOException e)
            {
                if (!_lost)
                    ServerAgentStandIn.log("controller gone: " + e);
                _lost = true;
                for (User user : _users)
                    user.stop(true);
            }
        }

        /** One virtual user, replaying its entry's testcase with its own state. */
        private class User extends Thread
        {
            User(int entry_index)
            {
                setDaemon(true);
                _entry_index = entry_index;
                _entry = _profile.getEntries().get(entry_index);
                UserState state = new UserState();
                state.setParameterProvider(new ParameterProvider(_datasets, _next_rows));
                for (Map.Entry<String, String> global : _globals.entrySet())
                    state.setVariable(global.getKey(), global.getValue().getBytes(StandardCharsets.UTF_8));
                _states.add(state);
                _user = new VirtualUser(_entry.getITestcase(), state);
                _context.setIncomingBandwidthLimit(_entry.getSpeed());
            }

            void stop(boolean now)
            {
                _stop_after_case = true;
                if (now)
                {
                    _stop_now = true;
                    interrupt();
                }
            }

            @Override
            public void run()
            {
                HTTPTestCase testcase = (HTTPTestCase)_entry.getITestcase();
                try
                {
                    for (int repeat = 1; !_stop_after_case; repeat++)
                    {
                        _user.businessComponentStarted();
                        List<WebPage> pages = testcase.getWebPages(false);
                        for (int p = 0; p < pages.size() && !_stop_now; p++)
                        {
                            WebPage page = pages.get(p);
                            if (p > 0)
                                think(page.getTimeDelay());
                            _user.pageStarted(page, p);
                            long start = System.currentTimeMillis();
                            boolean failed = false;
                            List<HttpTransaction> txns = page.getTransactions(true);
                            for (int t = 0; t < txns.size(); t++)
                            {
                                if (_stop_now)
                                    break;
                                long begin = System.currentTimeMillis();
                                HttpTransaction played = _user.play(txns.get(t), _context, _start_time);
                                if (_stop_now)
                                    break;
                                Error error = played.getError();
                                boolean txn_failed = error != null && !error.isWarningOnly();
                                HttpTransactionMetrics m = played.getMetrics();
                                String where = _entry_index + " " + p + " " + t;
                                send("TXN " + where + " " + (m == null ? System.currentTimeMillis() - begin : m.getDuration()) + " " + (txn_failed ? 1 : 0)
                                    + (m == null ? " 0 0 0" : " " + m.getTimeToFirstByte() + " " + m.getRequestSize() + " " + m.getResponseSize()), null);
                                if (error != null && _errors_sent++ < MAX_ERRORS)
                                    send(where, error);
                                failed |= txn_failed;
                            }
                            send("PAGE " + _entry_index + " " + p + " " + (System.currentTimeMillis() - start) + " " + (failed ? 1 : 0), null);
                        }
                        if (!_stop_now)
                            send("CASE " + _entry_index, null);
                        // as on the local engine: the repeats hold in a test run to completion only, 0 being one pass
                        if (_profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration && repeat >= Math.max(1, _entry.getMaximumRepeats()))
                            break;
                        if (_entry.getIterationDelayMs() > 0)
                            Thread.sleep(_entry.getIterationDelayMs());
                    }
                }
                catch (InterruptedException e)
                {
                    // stopped
                }
                // as on the local engine: a user that ends lets its dataset rows go to the users still running
                _user.getUserState().getParameterProvider().releaseRows(DataSet.LIFESPAN_VIRTUAL_USER);
                _ended = true;
            }

            private void think(long recorded_ms) throws InterruptedException
            {
                long ms = _entry.getThinkTimeGenerator() == null ? recorded_ms : _entry.getThinkTimeGenerator().getThinkTime(recorded_ms);
                if (ms > 0)
                    Thread.sleep(ms);
            }

            private final int _entry_index;
            private final LoadProfileEntry _entry;
            private final VirtualUser _user;
            /** The test's playback proxy, and the local address IP aliasing gives the user, if any. */
            private final NetworkContext _context = new NetworkContext(_profile.getProxyConfiguration().getStrategy().createAddressFactory());
            {
                _context.setLocalAddress(NetworkAddressFactory.getLocalAddress(_users.size()));
            }
            private volatile boolean _stop_after_case;
            private volatile boolean _stop_now;
            private volatile boolean _ended;
        }

        private final LoadProfile _profile;
        private final List<DataSet> _datasets;
        /** The next dataset rows, shared by the users so that each takes a row of its own. */
        private final Map<String, Integer> _next_rows = new HashMap<String, Integer>();
        private final List<Integer> _entries = new ArrayList<Integer>();
        private final List<User> _users = new ArrayList<User>();
        private final List<UserState> _states = new CopyOnWriteArrayList<UserState>();
        private final long _start_time;
        private final OutputStream _out;
        private volatile boolean _stopping;
        private volatile boolean _lost;
        private volatile boolean _done;
        private volatile int _capacity = Integer.MAX_VALUE;
        private final Map<String, String> _globals = new ConcurrentHashMap<String, String>();
    }

    private static final int MAX_ERRORS = 1000;
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<String, Run>();
    private static volatile int _errors_sent;
}
