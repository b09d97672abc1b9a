/*
 * Callback pair that a TestcaseFactory calls, passing itself and the testcase, when a testcase
 * starts and when it completes.
 */
package com.webperfcenter.trainer.model;

/**
 * Hears a TestcaseFactory start and complete testcases.
 */
public interface TestcaseFactoryListener
{
	void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase);

	void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase);
}
