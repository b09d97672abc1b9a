/*
 * Callback from DemoConflictMonitor with a text describing the conflict.
 */
package com.dalvinia.privilege;

/**
 * Told when another installation uses the same demo.
 */
public interface DemoConflictListener
{
    void demoConflictDetected(String description);
}
