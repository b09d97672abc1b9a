/*
 * Callback interface through which a testcase type selector reports the newly picked type,
 * together with itself.
 */
package com.dalvinia.plugin.wpicore.testcase;

import com.dalvinia.trainer.model.TestcaseType;

/**
 * Told when the user picks another testcase type in a {@link TestcaseTypeSelector}.
 */
public interface TestcaseTypeSelectorListener
{
	void selectionChanged(TestcaseTypeSelector source, TestcaseType type);
}
