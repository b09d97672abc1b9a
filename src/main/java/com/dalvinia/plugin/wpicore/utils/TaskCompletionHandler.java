/*
 * Callback that receives a finished task's value, typed like the task's result.
 */
package com.dalvinia.plugin.wpicore.utils;

/**
 * Gets the result of a background task on the display thread.
 */
public interface TaskCompletionHandler<T>
{
    void handleResult(T value);
}
