/*
 * Builds two comparable message elements from transactions whose bodies differ or match, and runs
 * them through Eclipse's Differencer. A changed body yields a CHANGE node, and identical bodies
 * yield no difference at all.
 */
package com.dalvinia.plugin.wpicore.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.diff.ContentCompare;
import com.dalvinia.plugin.wpicore.compare.diff.IMessageElement;

import java.nio.charset.StandardCharsets;

import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.junit.jupiter.api.Test;

/** Comparing the content of one transaction between the recording and a replay (job E1). */
class TransactionCompareTest
{
	private static IMessageElement content(String body)
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1/a/page.html"));
		txn.setResponse(HttpResponseFactory.createOkBody(body.getBytes(StandardCharsets.UTF_8)));
		// Each element wraps one request and response. The same GET URL is used for every call, so
		// the body is the only thing that differs between elements.
		return new ContentCompare(false).createInputElement(txn.getRequest(), txn.getResponse(), null);
	}

	@Test
	void changedContentShowsAsADifference()
	{
		IMessageElement recorded = content("<p>hello</p>");
		IMessageElement replayed = content("<p>hello again</p>");
		assertFalse(recorded.hasEqualContent(replayed));
		// Runs a two-way comparison with no monitor, no input and no ancestor. The replay is the
		// left side and the recording is the right side.
		Object diff = new Differencer().findDifferences(false, null, null, null, replayed, recorded);
		assertEquals(Differencer.CHANGE, ((ICompareInput)diff).getKind());

		IMessageElement same = content("<p>hello</p>");
		assertTrue(recorded.hasEqualContent(same));
		// Differencer returns null when the two sides have equal content, rather than a node of
		// kind NO_CHANGE.
		assertNull(new Differencer().findDifferences(false, null, null, null, same, recorded));
	}
}
