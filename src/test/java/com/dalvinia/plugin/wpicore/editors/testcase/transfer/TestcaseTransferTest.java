/*
 * Checks where pasted, dropped, imported and moved pages and transactions land in an HTTP
 * testcase, through ElementDestination objects made by DestinationFactory adapters and through
 * ElementMoveSource. build gives each test a fresh testcase of page1 [a, b] and page2 [c]. on
 * wraps a transaction and its page as the selection a destination is placed against. A store is
 * undone by rollback on the destination; after a move, restoreElements on the source then returns
 * the moved items, reversing getElements and storeElements.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Where pasted, dropped and imported pages and transactions go (B13, B14, B18). */
class TestcaseTransferTest
{
	/**
	 * Rebuilt before every test by build, so each test starts from the same two pages.
	 */
	HTTPTestCase tc;
	WebPage page1, page2;
	HttpTransaction a, b, c;

	@BeforeEach
	void build()
	{
		tc = new HTTPTestCase("tc");
		a = new HttpTransaction();
		b = new HttpTransaction();
		c = new HttpTransaction();
		page1 = new WebPage(a);
		page1.add(new CompositeWrapper<HttpTransaction>(b));
		page2 = new WebPage(c);
		tc.add(page1);
		tc.add(page2);
	}

	/**
	 * The transaction and its page fix the insertion point of any destination built from this
	 * selection.
	 */
	TransactionSelection on(HttpTransaction txn, WebPage page)
	{
		return new TransactionSelection(txn, page, tc, null, "test");
	}

	/**
	 * Wraps a bare transaction as the single composite a destination accepts.
	 */
	static iComposite[] wrap(HttpTransaction txn)
	{
		return new iComposite[] { new CompositeWrapper<HttpTransaction>(txn) };
	}

	@Test
	void pastedTransactionGoesAfterTheSelectedOneAndRollsBack()
	{
		HttpTransaction x = new HttpTransaction();
		// STANDARD_ADAPTER puts a pasted transaction right after the selected one in the same
		// page.
		ElementDestination dest = DestinationFactory.STANDARD_ADAPTER.createDestination(on(a, page1), HttpTransaction.class);
		dest.storeElements(wrap(x));
		assertEquals(Arrays.asList(a, x, b), page1.getTransactions());
		dest.rollback();
		assertEquals(Arrays.asList(a, b), page1.getTransactions());
	}

	/**
	 * Gives a transaction start and duration metrics so page durations can be compared.
	 */
	static void timed(HttpTransaction txn, long start, long duration)
	{
		HttpTransactionMetrics metrics = new HttpTransactionMetrics();
		metrics.setStartTime(start);
		metrics.setDuration(duration);
		txn.setMetrics(metrics);
	}

	@Test
	void transactionPastedIntoAnotherPageLeavesThatPagesDurationItsOwn() throws Exception
	{
		// a starts at 1000 and runs 4 in page1, and c starts at 21000 and runs 3 in page2. A copy
		// of a pasted into page2 must not stretch page2 back to a's earlier start, so the duration
		// stays 3.
		timed(a, 1000, 4);
		timed(c, 21000, 3);
		ElementSource copied = CopySourceFactory.TRANSACTION_SOURCE.convertToSource(new HttpTransaction[] { a });
		DestinationFactory.STANDARD_ADAPTER.createDestination(on(c, page2), HttpTransaction.class).storeElements(copied.getElements(true));
		assertEquals(2, page2.getTransactions().size());
		assertEquals(3, page2.getDuration());
	}

	@Test
	void pasteAsNewPageMakesAPageAfterTheSelectedPage()
	{
		HttpTransaction x = new HttpTransaction();
		// FORCE_WEBPAGE_ADAPTER wraps the pasted transaction in a new page placed after the
		// selected transaction's page, here between page1 and page2.
		ElementDestination dest = DestinationFactory.FORCE_WEBPAGE_ADAPTER.createDestination(on(b, page1), HttpTransaction.class);
		dest.storeElements(wrap(x));
		assertEquals(3, tc.getWebPages().size());
		assertSame(x, tc.getWebPages().get(1).getPageTransaction());
		assertSame(page2, tc.getWebPages().get(2));
	}

	@Test
	void pastedPageOnATransactionGoesAfterItsPage()
	{
		WebPage x = new WebPage(new HttpTransaction());
		// A page pasted on a transaction goes after the page that holds it, leaving that page's
		// own transactions untouched.
		ElementDestination dest = DestinationFactory.STANDARD_ADAPTER.createDestination(on(a, page1), WebPage.class);
		dest.storeElements(new iComposite[] { x });
		assertEquals(Arrays.asList(page1, x, page2), tc.getWebPages());
		assertEquals(Arrays.asList(a, b), page1.getTransactions());
	}

	@Test
	void startANewPageBeforeAFilteredTransactionKeepsEveryTransaction() throws Exception
	{
		// as StartNewPageAction on x in page2 [c, x]: c moves to a new page before page2
		HttpTransaction x = new HttpTransaction();
		// Marked as filtered by hostname; the move must still keep x in page2.
		x.setFilteredByHostname(true);
		page2.add(new CompositeWrapper<HttpTransaction>(x));
		ElementMoveSource source = new ElementMoveSource(new ElementMoveSource.MoveSelection(Arrays.asList(on(c, page2))));
		// NewWebPageConverter turns the moved transactions into a new page, which
		// CompositeDestination places against page2; the asserts below show it lands before page2.
		ElementDestination dest = new ConvertedDestination(new CompositeDestination(tc, WebPage.class, page2, false), new NewWebPageConverter());
		dest.storeElements(source.getElements(true));
		assertEquals(Arrays.asList(c), tc.getWebPages().get(1).getTransactions());
		assertEquals(Arrays.asList(page1, tc.getWebPages().get(1), page2), tc.getWebPages());
		assertEquals(Arrays.asList(x), page2.getTransactions());
		// Rollback removes the new page first, then restoreElements returns c to the front of
		// page2.
		dest.rollback();
		source.restoreElements();
		assertEquals(Arrays.asList(page1, page2), tc.getWebPages());
		assertEquals(Arrays.asList(c, x), page2.getTransactions());
	}

	@Test
	void importIntoExistingPageNeedsAPage()
	{
		// A factory whose converter is always null cannot turn a transaction into anything a
		// testcase-level selection holds, so createDestination gives null.
		DestinationFactory into_page = new DestinationFactory()
		{
			@Override
			protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type)
			{
				return null;
			}
		};
		assertNull(into_page.createDestination(new TestcaseSelection(tc, null, "test"), HttpTransaction.class));
	}

	@Test
	void movedTransactionIsPutBackOnUndo() throws Exception
	{
		// Moves b out of page1 and stores it after c in page2.
		ElementMoveSource source = new ElementMoveSource(new ElementMoveSource.MoveSelection(Arrays.asList(on(b, page1))));
		ElementDestination dest = DestinationFactory.STANDARD_ADAPTER.createDestination(on(c, page2), HttpTransaction.class);
		dest.storeElements(source.getElements(true));
		assertEquals(Arrays.asList(a), page1.getTransactions());
		assertEquals(Arrays.asList(c, b), page2.getTransactions());
		dest.rollback();
		source.restoreElements();
		assertEquals(Arrays.asList(a, b), page1.getTransactions());
		assertEquals(Arrays.asList(c), page2.getTransactions());
	}
}
