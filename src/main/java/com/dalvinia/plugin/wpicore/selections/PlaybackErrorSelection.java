/*
 * Selects one playback error that was recorded in a load test result, as an ErrorSelection. The
 * constructor looks up the testcase and the transaction in the result by the error's metric set id
 * and gives them to the superclass with no replay. Request and response are read from the error,
 * not from that transaction. getErrorTransaction joins them into a separate HttpTransaction, built
 * on first use and then cached.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

public class PlaybackErrorSelection extends ErrorSelection implements iTransactionSelection
{

	/**
	 * The metric set id of the error is the key for both lookups, so results and error must be
	 * non-null. The third argument, null, is the replay slot.
	 */
	public PlaybackErrorSelection(Repository repository, LoadtestResult results, String source_id, PlaybackError error)
	{
		super(repository, results.getTestcase(error.getMetricSetId()), null,
			  results.findTransaction(error.getMetricSetId()), source_id);
		_error = error;
	}

	/**
	 * The static debug flag chooses the format. The verbose form adds the transaction's request on
	 * its own indented line. The testcase name prints as null when no testcase was found.
	 */
	public String toString()
	{
		HTTPTestCase testcase=getRootOrReplayTestcase();
		if(_debug_transaction)
		{
			String s="testcase="+(testcase==null ? null : testcase.getName())
					 +", repository="+getRepository().getFilePath()
					 +",\n      source= "+getSource()
					 +",\n      transaction= ";
			String txnstr;
			if(_transaction==null)
				txnstr="null";
			else
			{
				txnstr=_transaction.toString();
				if(_transaction.getRequest()!=null)
					txnstr+="\n         "+_transaction.getRequest().toString();
			}
			s+=txnstr;
			s+="      error= "+_error;
			return s;
		}
		else
			return "testcase="+(testcase==null ? null : testcase.getName())
				   +", repository="+getRepository().getFilePath()
				   +",\n      source= "+getSource()
				   +",\n      transaction= "+(_transaction==null ? null : _transaction)
				   +",\n      error= "+_error;
	}

	public HttpRequest getRequest()
	{ return _error.getRequest(); }

	public HttpResponse getResponse()
	{ return _error.getResponse(); }

	/**
	 * The transaction is built the first time a request exists and is reused after that. It takes
	 * the error's request, response and transaction chain, plus a new ParserPreferences made from
	 * the resolved transaction's preferences. While the request is null, the method returns null
	 * and tries again on the next call.
	 */
	public HttpTransaction getErrorTransaction()
	{
		if(_error_txn==null && getRequest()!=null)
		{
			_error_txn=new HttpTransaction();
			_error_txn.setRequest(getRequest());
			_error_txn.setResponse(getResponse());
			_error_txn.setInterceptedTransactions(_error.getTransactionChain());
			_error_txn.setParserPreferences(new ParserPreferences(_transaction.getParserPreferences()));
		}
		return _error_txn;
	}

	/**
	 * The underlying element is the error itself, and its description serves as the title.
	 */
	@Override
    protected Object getElement()
	{ return _error; }
	
	@Override
    public String getTitle()
	{ return _error.getDescription(); }

	public final PlaybackError _error;
	/**
	 * Cache for getErrorTransaction; it stays null until a request is available.
	 */
	private HttpTransaction _error_txn=null;

	public static boolean _debug_transaction=DebugProperties.getDebugState("PlaybackErrorSelection.transaction");
}
