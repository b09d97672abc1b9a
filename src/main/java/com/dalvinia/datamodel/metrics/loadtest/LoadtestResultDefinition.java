/*
 * Builds the tree of metric set definitions for one load test and hands out their ids from a
 * single counter, so every set gets a distinct id. The constructor creates three roots (test
 * summary, engine group, server group) and then, through addTestcase, a set per testcase with its
 * pages and their transactions below it. Engines and servers are added under their roots later,
 * and getNextSetID reserves ids from the same counter. Lookups by id or by parent search the three
 * roots in turn.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * The metric sets of a load test, each with a unique id: the test summary with its testcases,
 * their pages and the pages' transactions; the load engines; the monitored servers.
 */
public class LoadtestResultDefinition implements Serializable
{
	/** Defines the sets for the testcases of the profile (engines and servers are added as they join). */
	public LoadtestResultDefinition(LoadProfile profile)
	{
		// The counter starts at 0, so the summary is always id 0, the engine group 1 and the
		// server group 2; the first testcase then gets 3.
		_summary = new TestSummaryMetricDefinition(_next_id++, profile.getName());
		_engines = new EngineGroupDefinition(_next_id++);
		_servers = new ServerGroupDefinition(_next_id++);
		for (LoadProfileEntry entry : profile.getEntries())
			addTestcase(entry.getITestcase());
	}

	/** Defines the sets of one testcase (and its pages and transactions, for an HTTP testcase). */
	public ProfileEntryMetricSetDefinition addTestcase(ITestcase testcase)
	{
		// Ids are handed out depth-first: a testcase with one page of two transactions, added
		// first, gets 3, its page 4 and the transactions 5 and 6. A non-HTTP testcase gets only
		// its own set, with no pages below it.
		ProfileEntryMetricSetDefinition entry = new ProfileEntryMetricSetDefinition(_next_id++, testcase);
		_summary.addSubset(entry);
		if (testcase instanceof HTTPTestCase)
			for (WebPage page : ((HTTPTestCase) testcase).getWebPages())
			{
				PageMetricSetDefinition page_def = new PageMetricSetDefinition(_next_id++, page);
				entry.addSubset(page_def);
				for (HttpTransaction txn : page.getTransactions())
					page_def.addSubset(new TransactionMetricSetDefinition(_next_id++, txn));
			}
		return entry;
	}

	/** Reserves a new set id. */
	public int getNextSetID()
	{
		// Shares the counter with the sets made here, so a reserved id is never given to a set
		// created later.
		return _next_id++;
	}

	/**
	 * Adds the set under the engine group with the next free id.
	 */
	public EngineMetricSetDefinition addEngine(String name)
	{
		EngineMetricSetDefinition engine = new EngineMetricSetDefinition(_next_id++, name);
		_engines.addSubset(engine);
		return engine;
	}

	/**
	 * Adds the set under the server group with the next free id.
	 */
	public ServerMetricDefinition addServer(String name)
	{
		ServerMetricDefinition server = new ServerMetricDefinition(_next_id++, name);
		_servers.addSubset(server);
		return server;
	}

	public TestSummaryMetricDefinition getTestSummaryDefinition()
	{
		return _summary;
	}

	public EngineGroupDefinition getEngineDefinition()
	{
		return _engines;
	}

	public ServerGroupDefinition getServerDefinition()
	{
		return _servers;
	}

	/** The set with the id, or null. */
	public MetricSetDefinition findDefinition(int set_id)
	{
		// Ids are distinct across all three roots, so the search order only changes how long the
		// lookup takes, never which set is found.
		MetricSetDefinition found = _summary.findDefinition(set_id);
		if (found == null)
			found = _engines.findDefinition(set_id);
		if (found == null)
			found = _servers.findDefinition(set_id);
		return found;
	}

	/** The set directly above the given one (a transaction's page, a page's testcase...), or null. */
	public MetricSetDefinition findDefinitionParent(MetricSetDefinition child)
	{
		// Returns the first parent found. For a page that is its testcase set, and for a
		// transaction it is the page set.
		for (MetricSetDefinition root : new MetricSetDefinition[] { _summary, _engines, _servers })
		{
			MetricSetDefinition parent = root.findParent(child);
			if (parent != null)
				return parent;
		}
		return null;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized with the tree, so sets added after the definition is read back still get ids not
	 * yet in use.
	 */
	private int _next_id;
	private final TestSummaryMetricDefinition _summary;
	private final EngineGroupDefinition _engines;
	private final ServerGroupDefinition _servers;
}
