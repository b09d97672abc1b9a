/*
 * Turns an agent log into samples of one server metric set of a load test result, in three steps
 * that must run in order. initializeManualTestSettings opens the file and reads the header,
 * createDefinition registers the set, and mergeManualTestResults maps the columns, shifts and adds
 * each sample, then closes the file. parse runs all three and names the set after the server.
 * Between the first and last steps a caller may read the header values or change the lead time,
 * which moves every sample. The reader stays open from the first step until the last one or
 * closeStream.
 */
package com.dalvinia.agent.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.util.Duration;
import com.webperfcenter.util.Debug;

/**
 * Reads a server monitoring agent's log into a load test result. The log is UTF-8 text:
 * "TEST start_ms test_name", "SERVER server_name", "METRICS name1 TAB name2 ...", then one
 * sample a line, "time_ms TAB value1 TAB value2 ...". Metrics the server set does not define
 * are skipped. A sample moves by (result start - log start - lead time); one that would fall
 * before the result's start is dropped.
 */
public class AgentLogParser
{
    public AgentLogParser(File file, LoadtestResult result)
    {
        _file = file;
        _result = result;
    }

    public File getFile()
    {
        return _file;
    }

    /** Reads the log's header; the lead time starts as the time the log began before the test. */
    public void initializeManualTestSettings() throws IOException
    {
        _reader = new BufferedReader(new InputStreamReader(new FileInputStream(_file), StandardCharsets.UTF_8));
        // Splits at the first space only, so a test name with spaces stays whole; a line with no
        // name gives an empty name.
        String[] test = header("TEST").split(" ", 2);
        try
        {
            _log_start = Long.parseLong(test[0]);
        }
        catch (NumberFormatException e)
        {
            throw new LogFileFormatException(_file + ": bad start time " + test[0]);
        }
        _test_name = test.length > 1 ? test[1] : "";
        _server_name = header("SERVER");
        _metric_names = header("METRICS").split("\t");
        // How far the log started ahead of the result, never negative: log start 1000 and result
        // start 5000 give 4000 ms, and a log that starts later gives zero.
        _lead_time = Duration.millisecondsToDuration(Math.max(0, _result.getStartTime() - _log_start));
    }

    private String header(String key) throws IOException
    {
        String line = _reader.readLine();
        if (line == null || !line.startsWith(key + " "))
        {
            // A missing or mislabelled line, including end of file, closes the file before the
            // failure.
            closeStream(false);
            throw new LogFileFormatException(_file + ": expected " + key);
        }
        return line.substring(key.length() + 1);
    }

    /** Adds the server's metric set, monitored by a basic server agent, to the result under the set id. */
    public void createDefinition(String name, int set_id)
    {
        _definition = new ServerMetricDefinition(set_id, name);
        _definition.setServerMonitorType(ServerMonitorType.WP_BASIC);
        // Registers the set on the result at once, before any sample is read.
        _result.getDefinition().getServerDefinition().addSubset(_definition);
    }

    public ServerMetricDefinition getDefinition()
    {
        return _definition;
    }

    /** Reads the samples into the definition's set and closes the log. */
    public void mergeManualTestResults() throws IOException
    {
        int[] columns = new int[_metric_names.length];
        for (int i = 0; i < columns.length; i++)
        {
            // Column i maps to the index of the set's metric with that name. If names repeat it
            // maps to the last one, and it is -1 when the set has no such metric, so those values
            // are skipped.
            columns[i] = -1;
            for (int m = 0; m < _definition.getNumberDefinitions(); m++)
                if (_definition.getDefinition(m).getName().equals(_metric_names[i]))
                    columns[i] = m;
        }
        // With the default lead time, log start 1000 and result start 5000 give a shift of 5000 -
        // 1000 - 4000 = 0, so logged times stay as they are; setting the lead to 1000 makes the
        // shift 3000, moving every sample 3 s later.
        long shift = _result.getStartTime() - _log_start - _lead_time.getValue(Duration.Unit.MILLISECONDS);
        try
        {
            for (String line = _reader.readLine(); line != null; line = _reader.readLine())
            {
                if (line.isEmpty())
                    continue;
                String[] fields = line.split("\t");
                // A metric with no column, or whose column is missing from a short line, stays
                // null; fields beyond the named columns are ignored.
                Object[] values = new Object[_definition.getNumberDefinitions()];
                long time;
                try
                {
                    time = Long.parseLong(fields[0]) + shift;
                    for (int i = 1; i < fields.length && i <= columns.length; i++)
                        if (columns[i - 1] >= 0)
                            values[columns[i - 1]] = Double.valueOf(fields[i]);
                }
                catch (NumberFormatException e)
                {
                    // A bad time or value, an empty field included, fails the whole merge; the
                    // finally block still closes the file.
                    throw new LogFileFormatException(_file + ": bad sample " + line);
                }
                // Shifted time 4900 against start 5000 is dropped, while 5200 is added at elapsed
                // 200.
                if (time >= _result.getStartTime())
                {
                    // like the test's own samples: timed by the time elapsed in the test
                    long elapsed = time - _result.getStartTime();
                    // If the set has an elapsed-time metric, its value is replaced by the computed
                    // elapsed ms, whatever the log held.
                    int elapsed_index = _definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                    if (elapsed_index >= 0)
                        values[elapsed_index] = elapsed;
                    _result.addSample(_definition.getSetId(), new Sample(elapsed, values));
                }
            }
        }
        finally
        {
            closeStream(false);
        }
    }

    /** Reads the whole log into the result as a new server set named by the log. */
    public void parse() throws IOException
    {
        initializeManualTestSettings();
        createDefinition(_server_name, _result.getDefinition().getNextSetID());
        mergeManualTestResults();
    }

    /** Closes the log; with quiet, a failure to close is only logged. */
    public void closeStream(boolean quiet) throws IOException
    {
        // Closing twice, or before the log was opened, does nothing.
        if (_reader == null)
            return;
        try
        {
            _reader.close();
            // Cleared only after a successful close, so a failed close can be tried again.
            _reader = null;
        }
        catch (IOException e)
        {
            if (!quiet)
                throw e;
            Debug.log.out("AgentLogParser.closeStream() - " + _file, e);
        }
    }

    public String getTestName()
    {
        return _test_name;
    }

    public Date getLogStartTime()
    {
        return new Date(_log_start);
    }

    public String getServerName()
    {
        return _server_name;
    }

    public Duration getLogLeadTime()
    {
        return _lead_time;
    }

    public void setLogLeadTime(Duration lead_time)
    {
        _lead_time = lead_time;
    }

    private final File _file;
    private final LoadtestResult _result;
    private BufferedReader _reader;
    private long _log_start;
    private String _test_name;
    private String _server_name;
    private String[] _metric_names;
    private Duration _lead_time;
    private ServerMetricDefinition _definition;
}
