/*
 * A closed set of counter constants, each wrapping the metric definition its readings are stored
 * under. The constructor is private, so these four are the only instances, and monitors can
 * reliably compare them by identity. toString shows the wrapped metric, which is what monitors
 * print in their error messages.
 */
package com.dalvinia.monitoring;

import java.util.Arrays;
import java.util.List;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * A counter every performance monitor offers, with the server metric it is stored as.
 */
public class PredefinedCounterDescriptor
{
    /**
     * Each constant fixes which metric a reading of that counter is recorded as.
     */
    public static final PredefinedCounterDescriptor PROCESSOR_UTILIZATION = new PredefinedCounterDescriptor(PredefinedMetricDefinition.CPU_PCT);
    public static final PredefinedCounterDescriptor MEMORY_UTILIZATION = new PredefinedCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT);
    public static final PredefinedCounterDescriptor DISK_UTILIZATION = new PredefinedCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME);
    public static final PredefinedCounterDescriptor NETWORK_BYTES_SENT_PER_SEC = new PredefinedCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);

    /** The counters of a basic monitor, in the order of a server metric set. */
    public static final List<PredefinedCounterDescriptor> BASIC_COUNTERS = Arrays.asList(PROCESSOR_UTILIZATION, MEMORY_UTILIZATION,
        DISK_UTILIZATION, NETWORK_BYTES_SENT_PER_SEC);

    /** The metrics kept without the advanced monitoring licence. */
    public static final List<PredefinedMetricDefinition> LICENSE_INDEPENDENT_COUNTERS = Arrays.asList(PredefinedMetricDefinition.ELAPSED_TIME,
        PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.MEMORY_PCT);

    private PredefinedCounterDescriptor(PredefinedMetricDefinition metric)
    {
        _metric = metric;
    }

    public PredefinedMetricDefinition getMetric()
    {
        return _metric;
    }

    @Override
    public String toString()
    {
        return _metric.toString();
    }

    private final PredefinedMetricDefinition _metric;
}
