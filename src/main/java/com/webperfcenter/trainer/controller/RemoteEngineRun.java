/*
 * Drives one remote engine through a single background thread. The first positive user count
 * starts that thread. It serializes the profile and datasets to a temp file, sends the file and
 * opens the RUN stream. It then reads newline-terminated events until DONE and resolves their
 * indexes to metric sets through ProfileMetricSets. Requests that arrive before the stream opens
 * are only recorded and are replayed once it opens; later ones are sent as USERS or STOP commands.
 * Any I/O or parse failure marks the engine lost once, reports that as one engine failure and
 * closes the stream.
 */
package com.webperfcenter.trainer.controller;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.repository.Repository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * The users of a load test on a remote engine: the engine is sent the load profile (its
 * testcases, with their think times and actors) and the repository's datasets, runs its users on
 * them (RUN file users elapsed_ms) and streams back, as they happen, what each transaction, page
 * and testcase took, named by their indexes in the profile (fed to their sets as the local engine
 * feeds them), the errors and its own status; USERS file n changes the run's users and STOP file
 * now|case stops them.
 */
class RemoteEngineRun extends EngineRun
{
    RemoteEngineRun(EngineMonitor monitor, LoadProfile profile, LoadStatistics stats, long duration_ms)
    {
        super(monitor);
        _stats = stats;
        _profile = profile;
        // The sets come from the controller's current test result, which must describe this same
        // profile, because events name objects by their profile indexes.
        _sets = new ProfileMetricSets(LoadtestController.getInstance().getTestResult());
        // what the engine reported in an earlier test (its loss) holds no more
        monitor.setReportedStatus(null, null, null);
    }

    @Override
    synchronized void setUsers(int users)
    {
        // The call is ignored when stopping, when the count is unchanged, or when no thread runs
        // yet and the count is zero or less; the thread is only ever started for a positive count.
        if (_stopping || users == _users || (_thread == null && users <= 0))
            return;
        _users = users;
        // The first call only starts the thread, which reads _users later, and until the stream is
        // open (_started) further calls only update _users. For example, after setUsers(10), a
        // setUsers(20) that comes before run reads the count makes RUN carry 20. If it comes after
        // the read, RUN carries 10 and run follows it with USERS 20.
        if (_thread == null)
        {
            _thread = new Thread(this::run, "Remote engine " + _monitor.getConfiguration().getEngineName());
            _thread.setDaemon(true);
            _thread.start();
        }
        else if (_started)
            call("USERS " + _file.getName() + " " + users);
    }

    @Override
    synchronized int getUsers()
    {
        return _running;
    }

    @Override
    synchronized boolean isComplete()
    {
        return _thread != null && !_thread.isAlive();
    }

    /** Whether the engine was lost in this test: it is given no more users or commands. */
    synchronized boolean isLost()
    {
        return _lost;
    }

    private void run()
    {
        String name = _monitor.getConfiguration().getEngineName();
        try
        {
            File file = File.createTempFile("loadtest", ".dat");
            file.deleteOnExit();
            _file = file;
            Repository repository = LoadtestController.getInstance().getRepository();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
            {
                out.writeObject(_profile);
                // The datasets are copied into an ArrayList so that a plain ArrayList is written,
                // whatever list type the repository returns; without a repository the list is
                // empty.
                out.writeObject(new ArrayList<DataSet>(repository == null ? new ArrayList<DataSet>() : repository.getDatasetList()));
            }
            _monitor.getRemoteConnection().sendFile(new SerializableFile(() -> file));
            int users;
            synchronized (this)
            {
                // A stop before RUN ends the thread without running any users.
                if (_stopping)
                    return;
                users = _users;
            }
            try (Socket socket = _monitor.getRemoteConnection().stream("RUN " + file.getName() + " " + users + " " + _stats.errorTime()))
            {
                synchronized (this)
                {
                    _socket = socket;
                    _started = true;
                    // This catches up on what changed while the stream was opening: a stop sends
                    // STOP in the mode asked for, and otherwise a changed count sends USERS.
                    if (_stopping)
                        call("STOP " + file.getName() + " " + (_stopNow ? "now" : "case"));
                    else if (_users != users)
                        call("USERS " + file.getName() + " " + _users);
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The loop ends only on DONE. A closed stream makes readLine throw, and the catch
                // below turns that into the engine's loss.
                for (String line; !(line = readLine(in)).equals("DONE");)
                    event(line.split(" "), in);
            }
        }
        catch (IOException | ClassNotFoundException | RuntimeException e)
        {
            Debug.log.out("RemoteEngineRun - engine failed: " + name, e);
            // RuntimeException is caught as well, so malformed events, such as a bad number, too
            // few fields or an index outside the profile, also count as the engine's loss.
            lost(e);
        }
        boolean lost;
        synchronized (this)
        {
            // Whatever the outcome, the run reports no running users once its thread ends.
            _running = 0;
            lost = _lost;
        }
        // the engine's row shows the loss from now on, with no figures
        if (lost)
            _monitor.setReportedStatus(EngineConnectivity.ENGINE_LOST.getWarningMessage(), null, null);
    }

    /** The engine is lost (once in a test): it is one error, and its stream is closed, so it is sent nothing more. */
    private void lost(Exception e)
    {
        Socket socket;
        synchronized (this)
        {
            // Only the first call counts. When the closed socket makes readLine fail, run's own
            // catch calls this again, and that call returns here.
            if (_lost)
                return;
            _lost = true;
            socket = _socket;
        }
        _stats.engineFailed(_monitor.getConfiguration().getEngineName() + ": " + e.getMessage());
        try
        {
            // Closing the socket ends run's read loop; it is closed outside the lock.
            if (socket != null)
                socket.close();
        }
        catch (IOException closed)
        {
            // closed already
        }
    }

    /** One event the engine reported. */
    private void event(String[] f, DataInputStream in) throws IOException, ClassNotFoundException
    {
        // Fields are split on spaces, so no field can hold one. A TXN event is entry page
        // transaction duration failed first-byte request response: TXN 0 2 1 350 0 120 512 4096 is
        // transaction 1 of page 2 of entry 0, with duration 350, not failed ("1" means failed).
        switch (f[0])
        {
        case "TXN":
            HttpTransactionMetrics metrics = new HttpTransactionMetrics();
            metrics.setDuration(Long.parseLong(f[4]));
            metrics.setTimeToFirstByte(Long.parseLong(f[6]));
            metrics.setRequestSize(Long.parseLong(f[7]));
            metrics.setResponseSize(Long.parseLong(f[8]));
            _stats.transactionCompleted(transactionSet(f[1], f[2], f[3]), metrics, "1".equals(f[5]));
            break;
        case "PAGE":
            // A PAGE event is entry page elapsed failed; its set is found from the indexes just as
            // a transaction's is.
            _stats.pageCompleted(_sets.get(_sets.page(Integer.parseInt(f[1]), Integer.parseInt(f[2]))), Long.parseLong(f[3]), "1".equals(f[4]));
            break;
        case "CASE":
            _stats.caseCompleted(_sets.get(_sets.entry(Integer.parseInt(f[1]))));
            break;
        case "ERROR":
            // An ERROR event is length entry page transaction. On the same stream, the line is
            // followed by length bytes of a serialized Error, which are read in full here before
            // the next line.
            byte[] bytes = new byte[Integer.parseInt(f[1])];
            in.readFully(bytes);
            try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes)))
            {
                Error error = (Error)objects.readObject();
                // the Errors view and its export find the transaction by its set in the result
                TransactionMetricSetDefinition set = transactionSet(f[2], f[3], f[4]);
                if (error instanceof PlaybackError && set != null)
                    ((PlaybackError)error).setMetricSetId(set.getSetId());
                _stats.addError(error);
            }
            break;
        case "STATUS":
            synchronized (this)
            {
                // A STATUS event is running text figure figure. The running count backs getUsers,
                // and a figure of - is passed on as null.
                _running = Integer.parseInt(f[1]);
            }
            _monitor.setReportedStatus(f[2], number(f[3]), number(f[4]));
            break;
        default:
            // Unknown events are logged and skipped, so reading goes on.
            Debug.log.out("RemoteEngineRun - unknown event from " + _monitor.getConfiguration().getEngineName() + ": " + String.join(" ", f));
        }
    }

    /** The set of the transaction an event names by its indexes in the profile. */
    private TransactionMetricSetDefinition transactionSet(String e, String p, String t)
    {
        return _sets.get(_sets.transaction(Integer.parseInt(e), Integer.parseInt(p), Integer.parseInt(t)));
    }

    private static Double number(String value)
    {
        return "-".equals(value) ? null : Double.valueOf(value);
    }

    private static String readLine(DataInputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        // The stream is read byte by byte, each byte taken as one char, rather than through a
        // buffered reader, which could read ahead into the binary ERROR payload that follows a
        // line.
        for (int c; (c = in.read()) != '\n';)
        {
            if (c < 0)
                throw new IOException("Connection closed by the engine");
            line.append((char)c);
        }
        return line.toString();
    }

    /** Sends the command; a failure is the engine's loss, as its stream closed is. */
    private void call(String command)
    {
        try
        {
            _monitor.getRemoteConnection().call(command);
        }
        catch (IOException e)
        {
            Debug.log.out("RemoteEngineRun - command failed: " + command, e);
            // setUsers and run call this while holding this lock; lost takes the same lock again,
            // which Java's reentrant monitors allow.
            lost(e);
        }
    }

    @Override
    void stop(boolean now)
    {
        boolean started;
        synchronized (this)
        {
            _stopping = true;
            _stopNow = now;
            // STOP is sent now only when the stream is open and the engine is still alive.
            // Otherwise run sends it as soon as the stream opens, or it returns before RUN.
            started = _started && !_lost && _thread.isAlive();
        }
        if (started)
            call("STOP " + _file.getName() + " " + (now ? "now" : "case"));
    }

    @Override
    void waitForStop() throws InterruptedException
    {
        Thread thread;
        synchronized (this)
        {
            thread = _thread;
        }
        // There is nothing to wait for if no thread was ever started.
        if (thread != null)
            thread.join();
    }

    private final LoadStatistics _stats;
    private final LoadProfile _profile;
    /** The sets of the profile's testcases, pages and transactions the engine names. */
    private final ProfileMetricSets _sets;
    /**
     * This is volatile because run sets it on its own thread while setUsers and stop read it for
     * their commands.
     */
    private volatile File _file;
    /**
     * Holds the count asked for; _running is the count the engine last reported.
     */
    private int _users;
    private int _running;
    /**
     * Becomes true once the RUN stream is open; only from then on are commands sent directly.
     */
    private boolean _started;
    private boolean _stopping;
    private boolean _stopNow;
    private boolean _lost;
    /** The stream of the engine's events, while it runs. */
    private Socket _socket;
    private Thread _thread;
}
