/*
 * Walks the data sources of HTTP testcases and browser testcases to find the
 * DatasetParameterSource nodes under them. For HTTP testcases the roots are each transaction's
 * request source; for browser testcases they are the roots the testcase reports. The dataset names
 * found are mapped to the repository's datasets. When references must change, the same roots are
 * rewritten through a ReplacementFilter, and rewriteDatasetName builds the filter that renames a
 * dataset. Lookups and the in-use check match by dataset name only.
 */
package com.webperfcenter.param;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext.ReplacementFilter;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * Finds which datasets testcases draw values from (through dataset sources in their requests),
 * and rewrites those references when a dataset is renamed.
 */
public class DataSetUsageLocator
{
	/** The repository's datasets that the testcase's requests use. */
	public static Set<DataSet> findReferencedDatasets(Repository repository, HTTPTestCase testcase)
	{
		// A LinkedHashSet drops a dataset that is referenced several times and keeps the order in
		// which datasets are first found.
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		for (HttpTransaction txn : testcase.getTransactions())
			for (DatasetParameterSource source : DataSourceAnalyzer.findReferencedDataSourcesOfType(txn.getRequestDataSource(), DatasetParameterSource.class))
			{
				DataSet ds = repository.getDataset(source.getParamID().getDataset());
				// A source naming a dataset that the repository does not return is skipped rather
				// than reported.
				if (ds != null)
					datasets.add(ds);
			}
		return datasets;
	}

	/** The repository's datasets that the browser testcase's steps use. */
	public static Set<DataSet> findReferencedDataset(Repository repository, SteppedTestcase testcase)
	{
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		List<DataSource<RealBrowser>> sources = new ArrayList<DataSource<RealBrowser>>();
		// getDatasources fills the given list with the testcase's root sources.
		testcase.getDatasources(sources);
		for (DataSource<RealBrowser> root : sources)
			for (DatasetParameterSource source : DataSourceAnalyzer.findReferencedDataSourcesOfType(root, DatasetParameterSource.class))
			{
				DataSet ds = repository.getDataset(source.getParamID().getDataset());
				if (ds != null)
					datasets.add(ds);
			}
		return datasets;
	}

	/**
	 * Applies the filter (e.g. {@link #rewriteDatasetName}) to the request sources of the HTTP
	 * testcases and to the URL, text, script and extraction sources of the browser testcases' steps.
	 */
	public static void rewriteReferencesToDataSet(DataSet dataset, List<HTTPTestCase> testcases, List<SteppedTestcase> browser_testcases,
		ReplacementFilter filter)
	{
		for (HTTPTestCase testcase : testcases)
			for (HttpTransaction txn : testcase.getTransactions())
			{
				RequestDataSource source = txn.getRequestDataSource();
				if (source == null)
					continue;
				// REPLACE_ALL is passed so that every match is rewritten; the request source is
				// set again only when a different object comes back.
				DataSource<Object> replaced = source.replaceReferences(new DataSourceReplacementContext(filter,
					DataSourceReplacementConflictHandler.REPLACE_ALL, new DataSourceRemovalContext(txn.getRequest())));
				if (replaced != source)
					txn.setRequestDataSource((RequestDataSource)replaced);
			}
		for (SteppedTestcase testcase : browser_testcases)
		{
			// Every step at any depth is visited; only these four action types have their source
			// rewritten, and other actions are left alone.
			for (Step step : Steps.getAllDescendants(testcase.toStep()))
			{
				BrowserAction action = step.getAction();
				if (action instanceof GotoUrlAction)
					((GotoUrlAction)action).setUrl(rewrite(((GotoUrlAction)action).getUrl(), filter));
				else if (action instanceof EnterTextAction)
					((EnterTextAction)action).setText(rewrite(((EnterTextAction)action).getText(), filter));
				else if (action instanceof ExecuteScriptAction)
					((ExecuteScriptAction)action).setScript(rewrite(((ExecuteScriptAction)action).getScript(), filter));
				else if (action instanceof ExtractAction)
					((ExtractAction)action).setSource(rewrite(((ExtractAction)action).getSource(), filter));
			}
			// Called once per browser testcase after all its steps are rewritten, whether or not
			// anything changed.
			testcase.fireStepsEdited(null);
		}
	}

	private static DataSource<RealBrowser> rewrite(DataSource<RealBrowser> source, ReplacementFilter filter)
	{
		// A step with no source keeps none instead of failing.
		if (source == null)
			return null;
		// No removal context is given here, unlike for the HTTP requests.
		return source.replaceReferences(new DataSourceReplacementContext(filter, DataSourceReplacementConflictHandler.REPLACE_ALL, null));
	}

	/** The datasets used by the HTTP testcases of the profile. */
	public static Set<DataSet> findReferencedDatasets(Repository repository, LoadProfile profile)
	{
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		for (LoadProfileEntry entry : profile.getEntries())
			if (entry.getITestcase() instanceof HTTPTestCase)
				datasets.addAll(findReferencedDatasets(repository, (HTTPTestCase)entry.getITestcase()));
		return datasets;
	}

	/** True when a request of the testcases or a step of the browser testcases draws on the dataset. */
	@SuppressWarnings("rawtypes")
	public static boolean isInUse(DataSet dataset, List<HTTPTestCase> testcases, List<SteppedTestcase> browser_testcases)
	{
		// Raw DataSource is used so that HTTP request roots and browser roots fit in one list.
		List<DataSource> roots = new ArrayList<DataSource>();
		for (HTTPTestCase testcase : testcases)
			for (HttpTransaction txn : testcase.getTransactions())
				roots.add(txn.getRequestDataSource());
		for (SteppedTestcase testcase : browser_testcases)
		{
			List<DataSource<RealBrowser>> sources = new ArrayList<DataSource<RealBrowser>>();
			testcase.getDatasources(sources);
			roots.addAll(sources);
		}
		for (DataSource root : roots)
			for (DatasetParameterSource source : DataSourceAnalyzer.findReferencedDataSourcesOfType(root, DatasetParameterSource.class))
				if (source.getParamID().usesDataSet(dataset))
					return true;
		return false;
	}

	/** A filter that points dataset sources of the old dataset name at the new one. */
	public static ReplacementFilter rewriteDatasetName(final String old_name, final String new_name)
	{
		return new ReplacementFilter()
		{
			@Override
			@SuppressWarnings("rawtypes")
			public DataSource map(DataSource orig, DataSourceReplacementContext context)
			{
				// Any other source, or a dataset source for another dataset, is returned as the
				// same object, unchanged.
				if (!(orig instanceof DatasetParameterSource))
					return orig;
				ParamID param = ((DatasetParameterSource)orig).getParamID();
				if (!param.getDataset().equals(old_name))
					return orig;
				// The field name is kept: Users.login, with old name Users and new name Accounts,
				// becomes Accounts.login.
				return ((DatasetParameterSource)orig).withParamID(new ParamID(new_name, param.getField()));
			}
		};
	}
}
