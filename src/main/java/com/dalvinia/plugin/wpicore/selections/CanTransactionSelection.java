/*
 * Selection of a transaction that sits beneath the transaction of a TransactionSelection. It takes
 * the parent's repository, source, testcase and replay through the copy constructor, and keeps the
 * parent's page and transaction so it can rebuild a parent selection from them. Its single element
 * is the given transaction, which drives the equality, hashing and structured-selection views
 * inherited from the base classes.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.Collections;

/**
 * Designates a {@link HttpTransaction} beneath the transaction of an originating {@link TransactionSelection}.
 */
public class CanTransactionSelection extends AbstractTestcaseElementSelection
		implements iTransactionSelection, ITestcaseElementTreeSelection {

	//---------------------------------------------------------------//
	
	public final HttpTransaction _transaction;

	/**
	 * Taken from the parent selection, so this transaction is reported on the same page as its
	 * originating transaction.
	 */
	public final WebPage _webpage;

	/**
	 * Kept so that getParentSelection can rebuild the originating selection without holding the
	 * parent object itself.
	 */
	private final HttpTransaction _parent_transaction;
	
	//---------------------------------------------------------------//

	public CanTransactionSelection(TransactionSelection parent, HttpTransaction txn) {
		super(parent);
		_webpage = parent.getWebPage();
		_transaction = txn;
		_parent_transaction = parent.getTransaction();
	}
	
	// - - - - - - - - - 

	@Override
	public WebPage getWebPage() {
		return _webpage;
	}

	@Override
	public String toString() {
		return "CAN"
				+ " url=" + _transaction.getRequest().getFullURL(_transaction.isSecure())
				+ ", page=" + getRootOrReplayTestcase().getTitle(_webpage) + ",\n      testcase=" + getRootOrReplayTestcase().getName()
				+ ", repository=" + getRepository().getFilePath() + ", source= " + getSource();
	}

	// - - - - - - - - -
	
	public HttpTransaction getParentTransaction() {
		return _parent_transaction;
	}

	// - - - - - - - - - 
	
	@Override
	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public HttpRequest getRequest() {
		return _transaction.getRequest();
	}

	@Override
	public HttpResponse getResponse() {
		return _transaction.getResponse();
	}

	// - - - - - - - - -
	// overrides for ITestcaseElementTreeSelection
	
	@Override
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections() {
		// This selection has no inherent sub-selections, so the tree ends here.
		return Collections.<CanTransactionSelection>emptySet();
	}
	
	// - - - - - - - - - 

	@Override
	protected Object getElement() {
		return _transaction;
	}

	@Override
	public String getTitle() {
		return getRootOrReplayTestcase().getTitle(_transaction);
	}

	@Override
	public TransactionSelection getParentSelection() {
		// Returns a newly built TransactionSelection on each call, made from this selection plus
		// the stored page and parent transaction.
		return new TransactionSelection(this, getWebPage(), getParentTransaction());
	}
}
