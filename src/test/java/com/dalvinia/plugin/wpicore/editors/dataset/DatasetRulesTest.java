/*
 * Checks two rules of the dataset editor. The first builds an HTTP testcase with a single GET page
 * and calls DataSetUsageLocator.isInUse before and after the URL's query parameters are bound to
 * field name of users; only the bound dataset counts as in use. The second types into a
 * SequenceFillPanel's text boxes. It then checks the generated values and whether validate returns
 * a message for the step box.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DatasetRulesTest
{
	@Test
	void aDatasetIsInUseOnlyWhenARequestDrawsOnIt() throws Exception
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Host", "127.0.0.1");
		HttpTransaction txn = new HttpTransaction();
		// The query string user=bob gives the URL one name/value pair for the loop below to bind.
		txn.setRequest(new HttpRequest(RequestLine.parse("GET /login?user=bob HTTP/1.1"), headers, new MessageBody(new byte[0])));
		HTTPTestCase testcase = new HTTPTestCase("tc");
		testcase.add(new WebPage(txn));
		DataSet users = new DataSet("users", new String[]{"name"}, new String[][]{{"ann"}});
		DataSet other = new DataSet("other", new String[]{"name"}, new String[][]{{"x"}});

		// Before any binding the dataset is not in use. The list of stepped testcases searched is
		// empty.
		assertFalse(DataSetUsageLocator.isInUse(users, Arrays.asList(testcase), Collections.<SteppedTestcase>emptyList()));

		// The URL facade splits the request URL into named components; PATHQUERY and then QUERY
		// reach the name/value pairs of the query string.
		ComponentFieldFacade pathquery = (ComponentFieldFacade)new HttpRequestFieldFacade(txn).getUrl().getComponents().get("PATHQUERY");
		// Every query parameter's value gets a dataset source for field name of users; REPLACE_ALL
		// settles any conflict with the current source by replacing it.
		for (FieldFacade field : pathquery.getComponents().get("QUERY").getChildren())
			((NameValueFieldFacade)field).getNaturalValue().setSource(
				new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), new ParamID("users", "name")), false, DataSourceReplacementConflictHandler.REPLACE_ALL);

		assertTrue(DataSetUsageLocator.isInUse(users, Arrays.asList(testcase), Collections.<SteppedTestcase>emptyList()));
		// Usage is counted per dataset: other stays unused although it has the same field name.
		assertFalse(DataSetUsageLocator.isInUse(other, Arrays.asList(testcase), Collections.<SteppedTestcase>emptyList()));
	}

	@Test
	void aSequenceMakesItsOwnCountAndRejectsABadStep()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			// With only the prefix typed, the first output is user1 to user3, so start, end and
			// step begin from the panel's own initial values.
			SequenceFillPanel panel = new SequenceFillPanel(shell, 3, null);
			// Only Text children are kept, in the order the panel created them, so the indexes
			// below depend on that layout order.
			Text[] texts = Arrays.stream(panel.getChildren()).filter(c -> c instanceof Text).toArray(Text[]::new);
			// start, end, step, prefix, suffix
			texts[3].setText("user");
			assertNull(panel.validate());
			// The dialog passes no quantity for sequences.
			assertEquals(Arrays.asList("user1", "user2", "user3"), panel.getGenerator().generate(0, new AtomicBoolean(true)));

			texts[1].setText("9");
			texts[2].setText("4");
			// Start 1, end 9, step 4 gives 1, 5, 9; the next value, 13, would pass the end.
			assertEquals(Arrays.asList("user1", "user5", "user9"), panel.getGenerator().generate(0, new AtomicBoolean(true)));

			// A zero step would never advance, so validate returns a message instead of null.
			texts[2].setText("0");
			assertNotNull(panel.validate());
			texts[2].setText("-1");
			assertNotNull(panel.validate(), "counting down from 1 never reaches 9");
		}
		finally
		{
			shell.dispose();
		}
	}
}
