package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/** Told which metric the user chose in a {@link MetricChooser}. */
public interface MetricChooserListener
{
    /** @param metric The metric chosen, or <code>null</code>; index is its position in the chooser. */
    void metricSelected(MetricDefinition metric, int index);
}
