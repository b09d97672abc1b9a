/*
 * Callbacks a test item chooser makes, one per kind of item, each carrying the definition of the
 * item picked. A listener implements all six and learns the kind from which method is called.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

/** Told which item of a load-test result the user chose in a {@link TestItemChooser}. */
public interface TestItemChooserListener
{
    /**
     * Called with no argument, as the summary is not one of the typed definitions below.
     */
    void summarySelected();

    void profileEntrySelected(ProfileEntryMetricSetDefinition entry_def);

    void pageSelected(PageStepMetricSetDefinition page_def);

    void transactionSelected(TransactionMetricSetDefinition txn_def);

    /**
     * A server arrives as its metric definition rather than as a metric set definition.
     */
    void serverSelected(ServerMetricDefinition server_def);

    void engineSelected(EngineMetricSetDefinition engine_def);
}
