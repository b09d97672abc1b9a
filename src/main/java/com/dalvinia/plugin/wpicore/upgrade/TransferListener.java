/*
 * Forwards each transfer's byte count to the progress monitor and sums the counts in a long, so
 * the total can exceed the int range of a single count.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.dalvinia.filing.FileTransferListener;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports the bytes sent to one agent as work on the upgrade's progress monitor, and counts them
 * so the rest of the agent's share can be reported when it fails.
 */
class TransferListener implements FileTransferListener
{
    private final IProgressMonitor _monitor;
    long _work_reported;

    TransferListener(IProgressMonitor monitor)
    {
        _monitor = monitor;
    }

    @Override
    public void bytesTransferred(int count)
    {
        // For example, three reports of 4096 bytes leave 12288 here.
        _work_reported += count;
        _monitor.worked(count);
    }
}
