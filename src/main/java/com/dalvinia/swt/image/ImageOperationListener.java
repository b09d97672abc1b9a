/*
 * Single-method callback that receives an ImageOperation once it has run.
 */
package com.dalvinia.swt.image;

/**
 * Told, on the processing thread, when an ImageOperation has run (successfully or not).
 */
public interface ImageOperationListener
{
    void operationComplete(ImageOperation operation);
}
