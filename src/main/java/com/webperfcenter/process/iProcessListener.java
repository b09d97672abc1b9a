/*
 * A single callback, update, which receives each ProcessEvent a process fires.
 */
package com.webperfcenter.process;

/**
 * Told of the progress of a process.
 */
public interface iProcessListener
{
    void update(ProcessEvent event);
}
