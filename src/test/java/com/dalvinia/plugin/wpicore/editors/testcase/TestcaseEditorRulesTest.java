/*
 * Four separate rules of the testcase editor. The first is how ComparisonFormatter shows a value
 * against an optional earlier one. The second is how SetPageTransactionOperation reorders a page's
 * transactions and undoes it. The third is that TestcaseEditor2Input survives a memento round
 * trip. The last is that a transaction picked under a URL group in the tree becomes a
 * TransactionSelection. Each test builds its own model objects, so none depends on another.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlPathGroup;

import java.util.Arrays;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/** Rules of the testcase editor's columns, operations and input (B1, B6, B16). */
class TestcaseEditorRulesTest
{
	@Test
	void comparisonShowsTheSignedDifferenceOnlyWhenThereIsOne()
	{
		// With no earlier value, or an equal one, only the value is shown; otherwise the
		// difference follows in parentheses with its sign, plus included.
		assertEquals("5", ComparisonFormatter.DELTA_FORMATTER.format(new ValueComparison(5, null)));
		assertEquals("5", ComparisonFormatter.DELTA_FORMATTER.format(new ValueComparison(5, 5L)));
		assertEquals("5 (+2)", ComparisonFormatter.DELTA_FORMATTER.format(new ValueComparison(5, 3L)));
		assertEquals("3 (-2)", ComparisonFormatter.DELTA_FORMATTER.format(new ValueComparison(3, 5L)));
		// (150 - 100) / 100 = 0.5; an earlier value of 0 gives null instead of a division by zero.
		assertEquals(0.5, new ValueComparison(150, 100L).getProportionalDifference(), 1e-9);
		assertNull(new ValueComparison(5, 0L).getProportionalDifference());
	}

	@Test
	void settingThePageTransactionMovesItFirstAndUndoPutsItBack()
	{
		HttpTransaction a = new HttpTransaction(), b = new HttpTransaction(), c = new HttpTransaction();
		WebPage page = new WebPage(a);
		page.add(new CompositeWrapper<HttpTransaction>(b));
		page.add(new CompositeWrapper<HttpTransaction>(c));
		// c is last of three. After execute it is the page transaction and first, with a and b
		// following in their old order; undo puts it back last.
		SetPageTransactionAction.SetPageTransactionOperation op = new SetPageTransactionAction.SetPageTransactionOperation("set", page, c);
		op.execute(null, null);
		assertSame(c, page.getPageTransaction());
		assertEquals(Arrays.asList(c, a, b), page.getTransactions());
		op.undo(null, null);
		assertEquals(Arrays.asList(a, b, c), page.getTransactions());
	}

	@Test
	void editorInputIsRestoredFromWhatItSaved()
	{
		XMLMemento names = XMLMemento.createWriteRoot("x");
		names.putString("Repository", "/r/a.wpt");
		names.putString("Testcase", "Login");
		TestcaseEditor2Input input = new TestcaseEditor2Input(names);
		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		input.saveState(memento);
		assertEquals(input, new TestcaseEditor2InputFactory().createElement(memento));
		// A memento with no names gives null rather than an input.
		assertNull(new TestcaseEditor2InputFactory().createElement(XMLMemento.createWriteRoot("editor")));
	}

	@Test
	void aTransactionSelectedUnderItsUrlGroupBecomesATransactionSelection()
	{
		HttpTransaction a = new HttpTransaction(), b = new HttpTransaction();
		WebPage page = new WebPage(a);
		page.add(new CompositeWrapper<HttpTransaction>(b));
		HTTPTestCase tc = new HTTPTestCase("tc");
		tc.add(page);
		TestcaseElementSelectionAdapter adapter = new TestcaseElementSelectionAdapter(
			new TestcaseSelectionContext(new TestcaseEditorData(tc, null)), true, false);
		// The last path segment is the transaction and the segment above it is a URL group where a
		// page would stand; the selection must still carry b.
		Object selected = adapter.createTestcaseElementSelection(
			new TreePath(new Object[] { new UrlPathGroup(null, "host", 0), b }));
		assertSame(b, ((TransactionSelection) selected).getTransaction());
	}
}
