/*
 * Represents a selection of one web page inside a testcase or replay, with its repository and
 * testcase context kept by AbstractTestcaseElementSelection. The transaction, request and response
 * accessors all go to the page's page transaction, so a page selection acts as a selection of that
 * main transaction. To move down, getInherentSelections wraps each transaction of the page in a
 * TransactionSelection. To move up, getParentSelection builds a TestcaseSelection from this
 * selection.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class WebPageSelection extends AbstractTestcaseElementSelection
      implements iTransactionSelection, ITestcaseElementTreeSelection
   {
   /**
    * Set once by each constructor and never reassigned.
    */
   public final WebPage _webpage;
   
   public WebPageSelection(WebPage webpage, HTTPTestCase testcase,
         Repository repository, String source)
      {
      super(repository, testcase, source);
      _webpage = webpage;
      }

   public WebPageSelection(WebPage webpage, HTTPTestCaseReplay replay,
         Repository repository, String source)
      {
      super(repository, replay, source);
      _webpage = webpage;
      }

   /**
    * Takes its repository, root-or-replay testcase, replay and page from another transaction
    * selection, so the new selection points at the same page as that selection.
    */
   public WebPageSelection(iTransactionSelection parent_selection, String source)
      {
      super(parent_selection.getRepository(), parent_selection.getRootOrReplayTestcase(),
            parent_selection.getReplay(), source);
      _webpage = parent_selection.getWebPage();
      }

   /**
    * Copies the whole context of copy through the superclass and pairs it with the given page.
    */
   WebPageSelection(AbstractTestcaseElementSelection copy, WebPage page)
      {
      super(copy);
      _webpage = page;
      }

   public WebPageSelection(TestcaseSelection parent, WebPage page)
      {
      // The cast makes this call resolve to the package-private copy constructor; without it the
      // call would resolve to this same constructor.
      this(((AbstractTestcaseElementSelection)parent), page);
      }

   public WebPage getWebPage() { return _webpage; }
   protected Object getElement()  { return getWebPage(); }

   /**
    * The title comes from the root-or-replay testcase, not from the page itself.
    */
   public String getTitle() { return getRootOrReplayTestcase().getTitle(_webpage); }
   
   public String toString()
      {
      // The tail depends on isReplay: a non-replay says it has no parent testcase, and a replay
      // names its root testcase.
      return "page=" + getTitle()
            + ", testcase=" + getRootOrReplayTestcase().getName()
            + ", repository=" + getRepository().getFilePath()
            + ",\n      source= " + getSource()
            + (!isReplay() ? ", no parent testcase "
               : ", parent Testcase= " + getRootTestcase().getName());
      }

   public HttpTransaction getPageTransaction()
      {
      return _webpage.getPageTransaction();
      }

   public HttpTransaction getTransaction()
      {
      return getPageTransaction();
      }

   public HttpRequest getRequest()
      {
      return getPageTransaction().getRequest();
      }

   public HttpResponse getResponse()
      {
      return getPageTransaction().getResponse();
      }

   public List<TransactionSelection> getInherentSelections()
      {
      List<HttpTransaction> txns = _webpage.getTransactions();
      // The list is presized and follows the order of getTransactions; a page with no transactions
      // gives an empty list.
      List<TransactionSelection> txnselections = new ArrayList<TransactionSelection>(txns.size());
      for (HttpTransaction txn : txns)
         txnselections.add(new TransactionSelection(this, txn));
      return txnselections;
      }

   public TestcaseSelection getParentSelection()
      {
      // A new TestcaseSelection is built on each call; nothing is cached.
      return new TestcaseSelection(this);
      }
   }
