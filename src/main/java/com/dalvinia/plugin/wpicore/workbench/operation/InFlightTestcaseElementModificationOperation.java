/*
 * Contract checked by both modification prohibiters, which pass AppState.LOADTESTING or
 * AppState.REPLAYING to ask whether the operation may proceed.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.plugin.wpicore.AppState;

/**
 * An operation on a test case element that may run while that test case is being replayed or load
 * tested, if it says so for the state; the modification prohibiters let it through.
 */
public interface InFlightTestcaseElementModificationOperation
{
    boolean isSafeToPerformDuringMode(AppState state);
}
