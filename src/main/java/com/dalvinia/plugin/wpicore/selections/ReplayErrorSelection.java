/*
 * Selects a transaction that failed in a testcase replay, or outside any replay when the replay is
 * null. The testcase handed to ErrorSelection is the replay's parent. The title is supplied by the
 * caller, and request and response come from the transaction the superclass holds.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

public class ReplayErrorSelection extends ErrorSelection implements iTransactionSelection
{
	/**
	 * @param title
	 * @param repository
	 * @param replay
	 * @param txn
	 * @param source_id
	 */
	public ReplayErrorSelection(String title, Repository repository, HTTPTestCaseReplay replay,
								HttpTransaction txn, String source_id)
	{
		// The replay may be null.
		super(repository, (replay==null? null : replay.getParent()), replay, txn, source_id);
		// The title is set after the super call, before the debug log below calls toString().
		_title=title;
		if(_debug_progress)
			Debug.log.out("ReplayErrorSelection() -"+toString());
	}
    
    /**
     * The transaction passed in must be non-null for this and getResponse().
     */
    public HttpRequest getRequest()
    { return _transaction.getRequest(); }

    public HttpResponse getResponse()
    { return _transaction.getResponse(); }

	@Override
	public Object getElement()
	{ return _transaction; }

   /**
    * The repository is printed through its own toString(), not through its file path as the other
    * selections do.
    */
   public String toString()
   {  return "testcase="+getRootOrReplayTestcase()
    		+", repository="+getRepository()
    		+",\n      source= "+getSource()
    		+",\n      transaction= "+_transaction; }

   @Override
   public String getTitle()
   { return _title; }

   private final String _title;

   private static final boolean _debug_progress=DebugProperties.getDebugState("ReplayErrorSelection.progress");
}
