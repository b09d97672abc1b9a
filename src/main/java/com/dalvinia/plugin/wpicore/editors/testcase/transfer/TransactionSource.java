/*
 * Element source over a fixed array of transactions. It builds its element array on the first
 * getElements call and returns that same array afterwards, whatever firsttime says, so redo stores
 * the same objects. Each transaction, cloned when requested, is wrapped in a CompositeWrapper.
 * restoreElements does nothing.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;

/**
 * Transactions from outside the testcase (clipboard, import). With clone set, copies are stored,
 * made once so redo stores the same ones.
 */
class TransactionSource implements ElementSource
{
	TransactionSource(HttpTransaction[] transactions, boolean clone)
	{
		_transactions = transactions;
		_clone = clone;
	}

	public iComposite[] getElements(boolean firsttime) throws CloneNotSupportedException
	{
		// The cache is keyed on null, not on firsttime, so every call after the first reuses the
		// built array.
		if (_elements == null)
		{
			_elements = new iComposite[_transactions.length];
			for (int i = 0; i < _transactions.length; i++)
			{
				// Without clone, the stored wrappers hold the caller's own transaction objects.
				HttpTransaction txn = _clone ? HttpTransactionFactory.cloneTransaction(_transactions[i]) : _transactions[i];
				// a copy keeps its sizes and times but not its clock: the page it joins was timed
				// when it was recorded
				if (_clone && txn.getMetrics() != null)
					txn.getMetrics().setStartTime(0);
				_elements[i] = new CompositeWrapper<HttpTransaction>(txn);
			}
		}
		return _elements;
	}

	public void restoreElements()
	{
	}

	public Class<?> getElementType()
	{
		return HttpTransaction.class;
	}

	private final HttpTransaction[] _transactions;
	private final boolean _clone;
	private iComposite[] _elements;
}
