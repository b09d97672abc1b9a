/*
 * Compare configuration that makes both sides of a transaction comparison read-only as soon as it
 * is created.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import org.eclipse.compare.CompareConfiguration;

/**
 * Compare settings for transaction comparisons: both sides show recorded or replayed traffic, so
 * neither can be edited.
 */
public class TransactionCompareConfig extends CompareConfiguration
{
    public TransactionCompareConfig()
    {
        setLeftEditable(false);
        setRightEditable(false);
    }
}
