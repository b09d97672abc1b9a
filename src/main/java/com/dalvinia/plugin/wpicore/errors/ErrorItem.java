/*
 * Wraps one error together with whatever context it came from (repository, load test result,
 * replay, test case, transaction), so that a table row can show it and select it. The static
 * collect methods build the list in one of two ways: from a load test result's errors, or by
 * walking a test case's pages and transactions, merged with a replay's result when one is given.
 * Accessors fill in missing context on demand. The load test result falls back to the replay's
 * result, and the test case and transaction fall back to lookups by the playback error's metric
 * set id.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.ValidationError;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.repository.Repository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;

public class ErrorItem
{
	public static List<ErrorItem> collect(Repository repository, HTTPTestCaseReplay replay)
	{
		return collect(repository, replay, replay.getTestcase());
	}
	public static List<ErrorItem> collect(Repository repository, HTTPTestCase testcase)
	{
		return collect(repository, null, testcase);
	}
	/**
	 * Errors from the replay's result are added first, tied to the result but to no transaction.
	 * Then each errored transaction replaces any item that holds the same error object, compared
	 * by identity rather than equals. For example, result errors A and B plus a transaction T
	 * failing with A give [B, A-with-T].
	 */
	static private List<ErrorItem> collect(Repository repository, HTTPTestCaseReplay replay_optional, HTTPTestCase testcase)
	{
		List<ErrorItem> result = new ArrayList<ErrorItem>();
		if (replay_optional != null  &&  replay_optional.getResult() != null)
		{
			result.addAll(collect(repository, replay_optional.getResult()));
		}
		for (WebPage page : testcase.getAllElements(true))
		{
			for (HttpTransaction transaction : page.getTransactions())
			{
				if (transaction.getError() != null)
				{
					// the replay's result holds this error too; the transaction's item stands for it
					result.removeIf(item -> item.getError() == transaction.getError());
					result.add(new ErrorItem(repository, transaction.getError(), null, replay_optional, testcase, transaction));
				}
			}
		}
		return result;
	}
	public static List<ErrorItem> collect(Repository repository, LoadtestResult loadtest_result)
	{
		List<ErrorItem> result = new ArrayList<ErrorItem>();
		for (Error error : loadtest_result.getErrors())
		{
			result.add(new ErrorItem(repository, error, loadtest_result, null, null, null));
		}
		return result;
	}

	private final Repository _repository;
	private final LoadtestResult _results;
	private final HTTPTestCaseReplay _replay;
	private HTTPTestCase _testcase;
	private final HttpTransaction _transaction;
	private final Error _error;
	/**
	 * Fields are stored as given. The only check is that a replay and a test case passed together
	 * must be the same test case object, else IllegalArgumentException. The replay overload of
	 * collect passes replay.getTestcase(), so it always passes this check.
	 */
	private ErrorItem(Repository repository, Error error, LoadtestResult result_optional, HTTPTestCaseReplay replay_optional, HTTPTestCase testcase, HttpTransaction transaction)
	{
		_repository = repository;
		_error = error;
		_results = result_optional;
		_replay = replay_optional;
		_testcase = testcase;
		_transaction = transaction;
		if (_replay != null  &&  _testcase != null)
		{
			if (_replay.getTestcase() != _testcase)
			{
				throw new IllegalArgumentException("_testcase does not match _replay.getTestcase()");
			}
		}
	}

	public String getTitle()
	{
		if (getTestcase() != null    &&    getTransaction() != null)
		{
			return getTestcase().getTitle(getTransaction());
		}
		else
		{
			return "";
		}
	}
	/**
	 * URL sources are tried in this order: the request with the transaction's secure flag, then
	 * the request alone as host, path and query, then the transaction's recorded request wrapped
	 * in the Recorded_as text. The third case arises when getTransaction finds a transaction
	 * through the load test result while getRequest finds neither a playback request nor a stored
	 * transaction.
	 */
	public String getSourceURL()
	{
		if (getRequest() != null    &&    getTransaction() != null)
		{
			return getRequest().getFullURL(getTransaction().isSecure());
		}
		if (getRequest() != null)
		{
			return getRequest().getHostPathQuery();
		}
		else if (getTransaction() != null)
		{
			return TextFactory.getText("Recorded_as", getTransaction().getRequest().getFullURL(getTransaction().isSecure()));
		}
		else
		{
			return "";
		}
	}
	public String getDescription()
	{
		return _error.getDescription();
	}
	public String getLongDescription()
	{
		return _error.getLongDescription();
	}
	enum Severity
	{
		MINOR,
		VALIDATION,
		SEVERE,
		OTHER;

		@Override
		public String toString()
		{
			return TextFactory.getText("ErrorItem.Severity." + name());
		}
	}
	public boolean hasDetailedPageInformation()
	{
		if (getError() instanceof PlaybackError)
		{
			return ((PlaybackError) getError()).hasDetailedPageInformation();
		}
		else
		{
			return false;
		}
	}

	/**
	 * The checks run in this order, so a warning-only error is MINOR even when it is a validation
	 * or playback error.
	 */
	public Severity getSeverity()
	{
		if (_error.isWarningOnly())
		{
			return Severity.MINOR;
		}
		else if (_error instanceof ValidationError)
		{
			return Severity.VALIDATION;
		}
		else if (_error instanceof PlaybackError)
		{
			return Severity.SEVERE;
		}
		else
		{
			return Severity.OTHER;
		}
	}
	public long getTimeStamp()
	{
		// The error's time is offset by the load test start when a load test result is known;
		// otherwise it is taken as is.
		return _error.getTime() + (getLoadtestResult() != null ? getLoadtestResult().getStartTime() : 0);
	}
	/**
	 * Load test error times are returned unchanged as relative times. Replay errors are shifted by
	 * the test case start only when their time exceeds the fixed threshold below. A result of -1
	 * makes the time column show no text.
	 */
	public long getRelativeTime()
	{
		if (getLoadtestResult() != null)
		{
			return _error.getTime();
		}
		else if (getTestcase() != null  &&  _error.getTime() > 1471228928)
		{
			return _error.getTime() - getTestcase().getStartTime();
		}
		return -1;
	}
	/**
	 * Returns the error's toString line followed by the exception's stack trace, or the literal
	 * text "null" when the error carries no exception.
	 */
	public String getErrorTrace()
	{
		Throwable thrown = _error.getException();
		if (thrown != null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(_error.toString());
			thrown.printStackTrace(pw);
			return sw.toString();
		}
		else
		{
			return "null";
		}
	}
	public Error getError()
	{
		return _error;
	}

	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}
	public LoadtestResult getLoadtestResult()
	{
		if (_results != null)
		{
			return _results;
		}
		else if (_replay != null  &&  _replay.getResult() != null)
		{
			return _replay.getResult();
		}
		else
		{
			return null;
		}
	}
	/**
	 * The replay's test case takes precedence over the stored one. Without either, a playback
	 * error from a load test is resolved to its test case through its metric set id.
	 */
	public HTTPTestCase getTestcase()
	{
		if (_replay != null)
		{
			return _replay.getTestcase();
		}
		else if (_testcase != null)
		{
			return _testcase;
		}
		else if (getLoadtestResult() != null  &&  getError() instanceof PlaybackError)
		{
			return getLoadtestResult().getTestcase(((PlaybackError) getError()).getMetricSetId());
		}
		else
		{
			return null;
		}
	}
	public HttpTransaction getTransaction()
	{
		if (_transaction != null)
		{
			return _transaction;
		}
		else if (getLoadtestResult() != null  &&  getError() instanceof PlaybackError)
		{
			return getLoadtestResult().findTransaction(((PlaybackError) getError()).getMetricSetId());
		}
		else
		{
			return null;
		}
	}
	/**
	 * The playback error's own request is preferred, and the stored transaction's request is used
	 * only when that is absent. A transaction found by lookup in getTransaction is not consulted
	 * here.
	 */
	public HttpRequest getRequest()
	{
		if (getError() instanceof PlaybackError  &&  ((PlaybackError) getError()).getRequest() != null)
		{
			return ((PlaybackError) getError()).getRequest();
		}
		else if (_transaction != null)
		{
			return _transaction.getRequest();
		}
		else
		{
			return null;
		}
	}
	/**
	 * The "?" placeholder is cached before the lookup, so a failed lookup is not retried on later
	 * calls. Only the load test result given at construction is searched, not the replay's result.
	 */
	public String getEngine()
	{
		if (_engine_name == null)
		{
			_engine_name = "?";
			if (_results != null  &&  getError() instanceof PlaybackError)
			{
				PlaybackError player = (PlaybackError) getError();
				EngineMetricSetDefinition engine = _results.findEngine(player.getMetricSetId());
				if (engine != null)
				{
					_engine_name = engine.getName();
				}
			}
		}
		return _engine_name;
	}

	private String _engine_name = null;
	/**
	 * Load test playback errors select the error within the results, and errors tied to a
	 * transaction select the replay and transaction. Anything else yields null, which the panel's
	 * selection listener passes on unchanged.
	 */
	public ISelection getSelection()
	{
		if (_results != null  &&  _error instanceof PlaybackError)
		{
			return new PlaybackErrorSelection(_repository, _results, "com.dalvinia.plugin.wpicore.errors.ErrorView", (PlaybackError) _error);
		}
		else if (_transaction != null)
		{
			return new ReplayErrorSelection(getDescription(), _repository, _replay, _transaction, "com.dalvinia.plugin.wpicore.errors.ErrorView");
		}
		else
		{
			return null;
		}
	}
}
