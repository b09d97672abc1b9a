/*
 * Base filter comparing one integer metric of a transaction with the threshold _scalar. Subclasses
 * choose the metric and the comparison; select() chains the two.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Passes transactions whose metric compares well with a threshold (_scalar) that a ScalarRule
 * sets.
 */
abstract class ScaledViewerFilter implements TransactionFilter
{
    /**
     * Raw spinner value, already multiplied by 10 to the power of the spinner's digits.
     */
    int _scalar;

    abstract int getMetric(HttpTransaction txn);

    abstract boolean compareToScalar(int value);

    @Override
    public boolean select(HttpTransaction txn)
    {
        return compareToScalar(getMetric(txn));
    }
}
