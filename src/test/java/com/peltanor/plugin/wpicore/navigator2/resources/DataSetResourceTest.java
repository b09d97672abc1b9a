/*
 * Builds a repository with one dataset and one test case whose query fields read from it, then
 * renames the dataset through its navigator resource. A rename with true carries the test case's
 * references over to the new name, so the test case still counts as using the dataset. A rename
 * with false leaves them on the old name, so the dataset loses the test case as a beneficiary.
 * testcaseDrawingOn points every query field of a single recorded request at the dataset, so the
 * references exist before the checks.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.repository.WptRepository;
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

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Renaming a dataset from the navigator (job A17), with and without rewriting its references. */
class DataSetResourceTest
{
	@Test
	void renameRewritesTheReferencesOnlyWhenAsked() throws Exception
	{
		WptRepository repository = new WptRepository();
		DataSet users = new DataSet("users", new String[]{"name"}, new String[][]{{"ann"}});
		repository.addDataset(users);
		HTTPTestCase testcase = testcaseDrawingOn("users");
		repository.addTestcase(testcase);
		DataSetResource resource = new DataSetResource(repository, users);
		// The test case is the only beneficiary, because its query field reads the "users"
		// dataset.
		assertEquals(Collections.singleton(new TestcaseResource(repository, testcase)), resource.beneficiaries().getResources());

		resource.setName("people", true);
		assertEquals("people", users.getName());
		// The references followed the new name "people", so the locator still finds the dataset
		// for the test case.
		assertEquals(Collections.singleton(users), DataSetUsageLocator.findReferencedDatasets(repository, testcase));

		resource.setName("staff", false);
		// Renaming to "staff" without rewriting leaves the field on "people", a name no dataset in
		// the repository has any more.
		assertTrue(DataSetUsageLocator.findReferencedDatasets(repository, testcase).isEmpty(), "the testcase still names \"people\"");
		// With no reference left, the dataset has no beneficiaries.
		assertTrue(resource.beneficiaries().isEmpty());
	}

	/**
	 * The request has one query field, "user", whose recorded value "bob" is given a source
	 * reading the "name" column, the dataset's only column.
	 */
	private static HTTPTestCase testcaseDrawingOn(String dataset) throws Exception
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Host", "127.0.0.1");
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(new HttpRequest(RequestLine.parse("GET /login?user=bob HTTP/1.1"), headers, new MessageBody(new byte[0])));
		HTTPTestCase testcase = new HTTPTestCase("tc");
		testcase.add(new WebPage(txn));
		ComponentFieldFacade pathquery = (ComponentFieldFacade)new HttpRequestFieldFacade(txn).getUrl().getComponents().get("PATHQUERY");
		for (FieldFacade field : pathquery.getComponents().get("QUERY").getChildren())
			((NameValueFieldFacade)field).getNaturalValue().setSource(
				new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), new ParamID(dataset, "name")), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
		return testcase;
	}
}
