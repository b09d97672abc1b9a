/*
 * Contract for something that builds an HTTP testcase as it runs. Callers read the current
 * testcase and register two kinds of listener: factory listeners, told when testcases start and
 * complete, and transaction listeners, told of each passing transaction.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.io.TransactionListener;

/**
 * Something that builds a testcase while it runs (the recorder, a replay): tells listeners when
 * a testcase starts and completes, and of each transaction as it passes.
 */
public interface TestcaseFactory
{
	/** The testcase being built, or null. */
	HTTPTestCase getCurrentTestcase();

	void addFactoryListener(TestcaseFactoryListener listener);

	void removeFactoryListener(TestcaseFactoryListener listener);

	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);
}
