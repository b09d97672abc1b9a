package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Selection of one transaction together with the web page that holds it. The constructors store
 * the page and the transaction as given.
 */
public class TransactionSelection extends AbstractTestcaseElementSelection implements iTransactionSelection, ITestcaseElementTreeSelection
{
	/**
	 * @param transaction
	 * @param webpage
	 * @param testcase
	 * @param repository
	 * @param source_id
	 */
	public TransactionSelection(HttpTransaction transaction, WebPage webpage, HTTPTestCase testcase,
								Repository repository, String source_id)
	{
		super(repository, testcase, source_id);
		_transaction=transaction;
		_webpage=webpage;
	}

	public TransactionSelection(HttpTransaction transaction, WebPage webpage,
	                            HTTPTestCaseReplay replay, Repository repository, String source_id)
	{
		super(repository, replay, source_id);
		_transaction=transaction;
		_webpage=webpage;
	}

	/**
	 * Private constructor used by {@link #findTransaction} to pass in the "root" testcase and the replay.
	 * @param transaction
	 * @param webpage
	 * @param replay The replay containing this transaction in the context of the testcase. Can be null.
	 * @param testcase
	 * @param repository
	 * @param source_id
	 */
	private TransactionSelection(HttpTransaction transaction, WebPage webpage, HTTPTestCaseReplay replay,
								HTTPTestCase testcase, Repository repository, String source_id)
	{
		super(repository, testcase, replay, source_id);
		_transaction=transaction;
		_webpage=webpage;
	}

	public TransactionSelection(WebPageSelection parent, HttpTransaction txn)
	{
		super(parent);
		_webpage=parent.getWebPage();
		_transaction=txn;
	}

	/**
	 * Construct a new selection based on a filtered version of a larger selection.
	 * @param copy
	 */
	TransactionSelection(AbstractTestcaseElementSelection copy, WebPage page, HttpTransaction txn)
	{
		super(copy);
		_webpage=page;
		_transaction=txn;
	}

	/**
	 * Construct a new selection for a transaction within a testcase selection.
	 * @param parent
	 */
	public TransactionSelection(TestcaseSelection parent, WebPage page, HttpTransaction txn)
	{
		// The cast selects the package-private copy constructor.
		this((AbstractTestcaseElementSelection)parent, page, txn);
	}

	/**
	 * Construct a new selection for the page and transaction of an error selection.
	 * @param errorselection
	 */
	public TransactionSelection(ErrorSelection errorselection)
	{
		// The page and the transaction are taken from the error selection.
		super(errorselection);
		_webpage=errorselection.getWebPage();
		_transaction=errorselection.getTransaction();
	}

	/**
     * Creates a new TransactionSelection with the specified transaction but results in a slow
     * linear lookup of the root testcase and the web page.
     * @param txn The transaction to create a selection for.
     * @param testcase The testcase the transaction belongs to.
     * @return The new TransactionSelection.
     */
    public static TransactionSelection findTransaction(HttpTransaction txn, HTTPTestCase testcase,
                                                       Repository repo, String source_id)
    {
        // Linear scan over the repository's testcases. It stops at the first one that either is
        // the given testcase, making it the root with no replay, or holds it as a replay, making
        // it the root of that replay.
        HTTPTestCaseReplay replay=null;
        HTTPTestCase roottc=null;
        for(HTTPTestCase tc : repo.getTestcaseList())
        {
            if(tc==testcase)
            {
                roottc=tc;
                // A direct match is a root testcase, so no replay is recorded.
                replay=null;
                break;
            }
            replay=tc.getReplay(testcase);
            if(replay!=null)
            {
                roottc=tc;
                break;
            }
        }

        // A testcase that is neither a root nor a replay in this repository is rejected with
        // IllegalArgumentException.
        if(roottc==null)
            throw new IllegalArgumentException("No testcase \""+testcase.getName()+"\" in repository "+repo.getShortName());

        // The page is found by walking the given testcase, which is the replay's testcase for a
        // replay, up to the transaction.
        TransactionIterator ti=new TransactionIterator(testcase);
        ti.seek(txn);
        return new TransactionSelection(txn, ti.getPage(), replay, roottc, repo, source_id);
    }

    public WebPage getWebPage()
    { return _webpage; }

    @Override
    public String toString()
    { return "url="+_transaction.getRequest().getFullURL(_transaction.isSecure())
    		+", page="+getRootOrReplayTestcase().getTitle(_webpage)
    		+",\n      testcase="+getRootOrReplayTestcase().getName()
    		+", repository="+getRepository().getFilePath()
    		+", source= "+getSource(); }

    public HttpTransaction getTransaction()
    { return _transaction; }

    public HttpRequest getRequest()
    { return _transaction.getRequest(); }

    public HttpResponse getResponse()
    { return _transaction.getResponse(); }

    @Override
    public String getTitle()
    { return getRootOrReplayTestcase().getTitle(_transaction); }

	/**
	 * One child selection per intercepted transaction, in list order. A null list gives an empty
	 * set.
	 */
	@Override
    public Collection<CanTransactionSelection> getInherentSelections()
	{
		List<HttpTransaction> can_txns=_transaction.getInterceptedTransactions();
		if(can_txns==null)
			return Collections.emptySet();

		List<CanTransactionSelection> can_selections=new ArrayList<CanTransactionSelection>(can_txns.size());
		for(HttpTransaction cantxn : can_txns)
			can_selections.add(new CanTransactionSelection(this, cantxn));
		return can_selections;
	}

    @Override
	protected Object getElement()
	{ return _transaction; }

    public final HttpTransaction _transaction;
    public final WebPage _webpage;

    /**
     * A new parent selection is built on each call, so repeated calls return distinct objects.
     */
    @Override
    public WebPageSelection getParentSelection()
    { return new WebPageSelection(this, getWebPage()); }
}
