/*
 * Checks how a provider hands out dataset rows. A user keeps reading one row until it releases it
 * and then gets the next. A non-reusable dataset runs out, while a reusable one starts again at
 * the top. A non-sharable row held by one provider goes to no other provider that shares the same
 * next-row counts. Listeners hear each value read and each release, in order.
 */
package com.webperfcenter.param;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParameterProviderTest
{
	@Test
	void userHoldsRowUntilReleasedThenTakesNext() throws Exception
	{
		DataSet ds = new DataSet("users", new String[] { "name", "pass" }, new String[][] { { "ann", "bob" }, { "a1", "b2" } });
		ds.setReusable(false);
		ParameterProvider provider = new ParameterProvider(Arrays.asList(ds));
		final List<String> heard = new ArrayList<String>();
		provider.addListener(new ParameterProviderListener()
		{
			public void valueRetrieved(ParamID param, byte[] value)
			{
				heard.add(param.getField() + "=" + new String(value));
			}

			public void rowReleased(String dataset)
			{
				heard.add("released " + dataset);
			}
		});
		ParamID name = new ParamID("users", "name");
		// No row has been taken yet, so peekValue returns null.
		assertNull(provider.peekValue(name));
		assertEquals("ann", new String(provider.getValue(name)));
		assertEquals("a1", new String(provider.getValue(new ParamID("users", "pass"))));
		provider.releaseRow("users");
		assertEquals("bob", new String(provider.getValue(name)));
		provider.releaseRow("users");
		// Both rows of the non-reusable dataset have been used, so the next read fails with
		// OutOfDataError, and an unknown field throws MissingParameterException.
		assertThrows(OutOfDataError.class, () -> provider.getValue(name));
		assertThrows(MissingParameterException.class, () -> provider.peekValue(new ParamID("users", "nope")));
		// The null peek and the failed read are not heard; only successful reads and releases are.
		assertEquals(Arrays.asList("name=ann", "pass=a1", "released users", "name=bob", "released users"), heard);
	}

	@Test
	void reusableDatasetStartsAgainAtTheTop()
	{
		DataSet ds = new DataSet("one", new String[] { "f" }, new String[][] { { "only" } });
		ParameterProvider provider = new ParameterProvider(Arrays.asList(ds));
		ParamID f = new ParamID("one", "f");
		provider.getValue(f);
		provider.releaseRow("one");
		// setReusable is not called here, and the single row is handed out again after its
		// release.
		assertEquals("only", new String(provider.getValue(f)));
	}

	@Test
	void rowHeldByOneUserGoesToNoOtherWhileNotSharable()
	{
		DataSet ds = new DataSet("logins", new String[] { "user" }, new String[][] { { "u1", "u2" } });
		ds.setSharable(false);
		// the users of a load test share the next-row counts (LocalEngineRun)
		Map<String, Integer> next_rows = new HashMap<String, Integer>();
		// Both providers share one map, so they advance a single next-row count per dataset.
		ParameterProvider first = new ParameterProvider(Arrays.asList(ds), next_rows);
		ParameterProvider second = new ParameterProvider(Arrays.asList(ds), next_rows);
		ParamID user = new ParamID("logins", "user");
		assertEquals("u1", new String(first.getValue(user)));
		// u1 is held by the first provider, so the second gets u2.
		assertEquals("u2", new String(second.getValue(user)));
		second.releaseRow("logins");
		// the counts start again at the top, where u1 is still held by the first user
		assertEquals("u2", new String(second.getValue(user)));
		// A third provider finds u1 held by the first and u2 held again by the second, so no free
		// row is left.
		assertThrows(OutOfDataError.class, () -> new ParameterProvider(Arrays.asList(ds), next_rows).getValue(user));
		first.releaseRow("logins");
		// Once the first provider releases u1, a new provider gets it.
		assertEquals("u1", new String(new ParameterProvider(Arrays.asList(ds), next_rows).getValue(user)));
	}
}
