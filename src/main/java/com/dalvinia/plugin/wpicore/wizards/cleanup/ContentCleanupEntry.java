/*
 * Cleanup entry that empties the recorded response bodies of one test case while keeping every
 * transaction and its response status and headers. The list shows it by the test case's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

/** Drops the recorded response bodies of a configured test case; status and headers stay. */
class ContentCleanupEntry extends CleanupEntry {
  ContentCleanupEntry(HTTPTestCase testcase){_testcase=testcase;}
  public HTTPTestCase getTestcase(){return _testcase;}
  @Override
  public void remove(){
    for (HttpTransaction txn : _testcase.getTransactions()){
      HttpResponse resp=txn.getResponse();
      // Transactions without a response, or whose content length is already zero, are left as they
      // are.
      if (resp==null || resp.getContentLength()==0) continue;
      // The response is replaced, not edited: the status line and headers are reused unchanged,
      // including any length header, with an empty body.
      txn.setResponse(new HttpResponse(resp.getStatusLine(), resp.getHeaders(), new MessageBody(new byte[0])));
    }
  }
  @Override
  public String toString(){return _testcase.getName();}

  private final HTTPTestCase _testcase;
}
