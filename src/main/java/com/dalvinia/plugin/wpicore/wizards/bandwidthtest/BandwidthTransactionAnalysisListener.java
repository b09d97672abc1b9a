/*
 * Callback through which the transaction analysis reports each new best candidate.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told of each transaction the BandwidthTransactionAnalyzer finds best suited so far (null when a
 * rescan finds none).
 */
interface BandwidthTransactionAnalysisListener
{
    void candidateDiscovered(HttpTransaction txn);
}
