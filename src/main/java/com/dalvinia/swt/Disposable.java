/*
 * Declares one method, dispose, which releases whatever the implementation holds.
 */
package com.dalvinia.swt;

/**
 * Something that holds resources until disposed.
 */
public interface Disposable
{
    void dispose();
}
