package com.webperfcenter.param;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		assertNull(provider.peekValue(name));
		assertEquals("ann", new String(provider.getValue(name)));
		assertEquals("a1", new String(provider.getValue(new ParamID("users", "pass"))));
		provider.releaseRow("users");
		assertEquals("bob", new String(provider.getValue(name)));
		provider.releaseRow("users");
		assertThrows(OutOfDataError.class, () -> provider.getValue(name));
		assertThrows(MissingParameterException.class, () -> provider.peekValue(new ParamID("users", "nope")));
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
		assertEquals("only", new String(provider.getValue(f)));
	}
}
