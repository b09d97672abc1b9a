/*
 * Checks that merging an agent log into a load-test result times each server sample from the
 * result's start time, not the log's, and drops rows logged before that start. The parser must be
 * initialised, given a definition for the host with set id 77, and only then merged.
 */
package com.dalvinia.agent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.trainer.model.LoadProfile;

public class AgentLogParserTest
{
    /** Merged server samples are timed like the test's own: by the time elapsed in the test. */
    @Test
    public void samplesAreTimedFromTheStartOfTheTest() throws Exception
    {
        File log = File.createTempFile("agent", ".dat");
        log.deleteOnExit();
        // The log is a header of test, server and metric lines, then tab-separated time and value
        // rows at 1000000, 1070000 and 1090000.
        Files.write(log.toPath(), ("TEST 1000000 t\nSERVER host\nMETRICS CPU %\n"
            + "1000000\t5\n1070000\t7\n1090000\t9\n").getBytes(StandardCharsets.UTF_8));
        LoadtestResult result = new LoadtestResult(new LoadProfile("lp"), null, null);
        // With the start at 1060000, the row at 1000000 falls before it and only two rows remain.
        result.setStartTime(1060000);
        AgentLogParser parser = new AgentLogParser(log, result);
        parser.initializeManualTestSettings();
        parser.createDefinition("host", 77);
        parser.mergeManualTestResults();

        java.util.List<ISample> samples = result.getMetricSetMap().getSet(77).getSamples();
        assertEquals(2, samples.size());
        // 1070000 minus the start 1060000 gives 10000.
        assertEquals(10000, samples.get(0).getTime());
        int elapsed = parser.getDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        // The elapsed-time metric of the second sample is 1090000 minus 1060000, stored as a long.
        assertEquals(30000L, samples.get(1).getMetric(elapsed));
    }
}
