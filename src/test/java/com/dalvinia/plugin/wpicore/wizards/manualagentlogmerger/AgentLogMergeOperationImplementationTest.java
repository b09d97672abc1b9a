/*
 * Writes a small agent log for server db1 with CPU and memory columns and parses it against a load
 * test result. The log is then merged with AgentLogMergeOperationImplementation. The test checks
 * the server definition and the samples that land in the result.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.webperfcenter.trainer.model.LoadProfile;

class AgentLogMergeOperationImplementationTest
{
    @Test
    void mergedLogSamplesAreInTheResultsServerSet() throws Exception
    {
        File log = File.createTempFile("agent", ".dat");
        log.deleteOnExit();
        // There are three rows, at 1000000, 1010000 and 1020000. With the result starting at
        // 1010000, the test expects two samples: the rows at and after the start.
        Files.write(log.toPath(), ("TEST 1000000 t\nSERVER db1\nMETRICS CPU %\tMemory %\n"
            + "1000000\t5\t50\n1010000\t7\t52\n1020000\t9\t54\n").getBytes(StandardCharsets.UTF_8));
        LoadtestResult result = new LoadtestResult(new LoadProfile("lp"), null, null);
        result.setStartTime(1010000);
        AgentLogParser parser = new AgentLogParser(log, result);
        parser.initializeManualTestSettings();
        assertTrue(new AgentLogMergeOperationImplementation(parser, result, null, "db1").execute(null, null).isOK());

        List<ServerMetricDefinition> servers = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
        assertEquals(1, servers.size());
        ServerMetricDefinition server = servers.get(0);
        assertEquals("db1", server.getName());
        List<ISample> samples = result.getMetricSetMap().getSet(server.getSetId()).getSamples();
        assertEquals(2, samples.size());
        // The second kept sample is the 1020000 row, so CPU is 9 and memory is 54; columns are
        // looked up by metric definition, not by position.
        assertEquals(9.0, samples.get(1).getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT)));
        assertEquals(54.0, samples.get(1).getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT)));
    }
}
