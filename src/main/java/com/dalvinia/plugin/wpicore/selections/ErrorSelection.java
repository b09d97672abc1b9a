/*
 * Error selection holding the failing transaction, which may be null. getWebPage finds that
 * transaction's page by walking the testcase the selection shows (the replay's, when there is
 * one), and an error has no inherent selections.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.Collections;

/**
 * Selection of an error met while playing a testcase, located at the transaction it happened on
 * (null when that transaction is unknown).
 */
public abstract class ErrorSelection extends AbstractTestcaseElementSelection implements iTransactionSelection
{
	public ErrorSelection(Repository repository, HTTPTestCase testcase, HTTPTestCaseReplay replay,
						  HttpTransaction txn, String source_id)
	{
		super(repository, testcase, replay, source_id);
		_transaction=txn;
	}

	public HttpTransaction getTransaction()
	{ return _transaction; }

	/**
	 * The page holding the transaction, found by walking the shown testcase; null when the
	 * transaction is unknown.
	 */
	public WebPage getWebPage()
	{
		HTTPTestCase testcase=getRootOrReplayTestcase();
		// Either one missing means no page can be looked up.
		if(_transaction==null || testcase==null)
			return null;
		TransactionIterator ti=new TransactionIterator(testcase);
		// Each call builds and seeks a new iterator; nothing is cached between calls.
		ti.seek(_transaction);
		return ti.getPage();
	}

	/**
	 * An error brings no other elements along.
	 */
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections()
	{ return Collections.<ISingleTestcaseElementSelection>emptySet(); }

	/**
	 * Public and final: set once by the constructor and readable directly as well as through
	 * getTransaction.
	 */
	public final HttpTransaction _transaction;
}
