/*
 * Holds one entry of an agent's log list, parsed from the agent's text. It gives the log's
 * location as a path object that compares by its path string, so the same remote log found twice
 * is a single element of a set.
 */
package com.dalvinia.agent.server;

import com.dalvinia.filing.IFilePath;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 * A log an agent kept during a load test: the test, the controller's metric set for the server
 * and where the file is on the agent. An agent lists one per line as
 * "test_id metric_set_id remote_path test_name".
 */
public class LogFileDescription implements Serializable
{
    public LogFileDescription(UUID test_id, String test_name, int controller_set_id, String remote_location)
    {
        _test_id = test_id;
        _test_name = test_name;
        _controller_set_id = controller_set_id;
        _remote_location = remote_location;
    }

    /** Reads one line of an agent's log list. */
    public static LogFileDescription parse(String line)
    {
        // Splits into at most four fields, so the name keeps its spaces: "<uuid> 3 a/b.log Nightly
        // run" gives set id 3 and name "Nightly run". With three fields the name is empty; fewer
        // fields, a bad id or a bad UUID throws a runtime exception.
        String[] f = line.split(" ", 4);
        return new LogFileDescription(UUID.fromString(f[0]), f.length > 3 ? f[3] : "", Integer.parseInt(f[1]), f[2]);
    }

    public UUID getTestId()
    {
        return _test_id;
    }

    public String getTestName()
    {
        return _test_name;
    }

    public int getControllerMetricSetId()
    {
        return _controller_set_id;
    }

    public RemoteFilePath getRemoteFileLocation()
    {
        // Makes a new path object on every call; it equals any other for the same path.
        return new RemoteFilePath(_remote_location);
    }

    /** A file on the agent, named by its path there (which is also its toString). */
    public static class RemoteFilePath implements IFilePath
    {
        private final String _path;

        public RemoteFilePath(String path)
        {
            _path = path;
        }

        public File getFile()
        {
            return new File(_path);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof RemoteFilePath && ((RemoteFilePath)o)._path.equals(_path);
        }

        @Override
        public int hashCode()
        {
            return _path.hashCode();
        }

        @Override
        public String toString()
        {
            return _path;
        }

        private static final long serialVersionUID = 1L;
    }

    public final UUID _test_id;
    private final String _test_name;
    private final int _controller_set_id;
    private final String _remote_location;
    private static final long serialVersionUID = 1L;
}
