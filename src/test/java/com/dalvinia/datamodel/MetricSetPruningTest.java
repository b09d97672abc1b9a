/*
 * Builds a three-metric definition for set 7 and a minimal in-memory metric set that holds one
 * sample. It then removes the hits metric and checks that the definition and the sample shrink
 * together. removeDefinitionsExcept takes the metrics to keep and the set whose samples must
 * follow the change.
 */
package com.dalvinia.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Dropping the licence-dependent counters of a merged server set keeps each sample's values in
 * step with the metrics that remain.
 */
class MetricSetPruningTest
{
    @Test
    void removedMetricsTakeTheirSampleValuesWithThem()
    {
        // The order of the definition fixes each value's index in a sample: elapsed time 0, hits
        // 1, CPU 2.
        MetricSetDefinition def = new MetricSetDefinition(7, "server", PredefinedMetricDefinition.ELAPSED_TIME,
            PredefinedMetricDefinition.HITS, PredefinedMetricDefinition.CPU_PCT);
        // One sample at time 1000, with elapsed 1L, hits 5 and CPU 42.0 lined up with the
        // definition.
        final List<ISample> samples = new ArrayList<ISample>(Arrays.<ISample>asList(new Sample(1000, new Object[] { 1L, 5, 42.0 })));
        // Only the members the pruning needs are implemented; listener registration does nothing.
        IMetricSet set = new IMetricSet()
        {
            public int getSetId() { return 7; }
            public List<ISample> getSamples() { return samples; }
            public ISample getLastSample() { return samples.get(samples.size() - 1); }
            public void addMetricSetListener(MetricSetListener l) { }
            public void removeMetricSetListener(MetricSetListener l) { }
        };

        def.removeDefinitionsExcept(Arrays.asList(PredefinedMetricDefinition.ELAPSED_TIME, PredefinedMetricDefinition.CPU_PCT), set);

        assertEquals(Arrays.asList(PredefinedMetricDefinition.ELAPSED_TIME, PredefinedMetricDefinition.CPU_PCT), def.getDefinitionList());
        // The time stays 1000, CPU moves from index 2 to index 1, and the hits value 5 is gone.
        assertEquals(1000, samples.get(0).getTime());
        assertEquals(1L, samples.get(0).getMetric(0));
        assertEquals(42.0, samples.get(0).getMetric(1));
    }
}
