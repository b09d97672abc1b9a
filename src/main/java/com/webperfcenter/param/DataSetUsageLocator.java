package com.webperfcenter.param;

import java.util.LinkedHashSet;
import java.util.Set;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext.ReplacementFilter;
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
		Set<DataSet> datasets = new LinkedHashSet<DataSet>();
		for (HttpTransaction txn : testcase.getTransactions())
			for (DatasetParameterSource source : DataSourceAnalyzer.findReferencedDataSourcesOfType(txn.getRequestDataSource(), DatasetParameterSource.class))
			{
				DataSet ds = repository.getDataset(source.getParamID().getDataset());
				if (ds != null)
					datasets.add(ds);
			}
		return datasets;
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

	/** A filter that points dataset sources of the old dataset name at the new one. */
	public static ReplacementFilter rewriteDatasetName(final String old_name, final String new_name)
	{
		return new ReplacementFilter()
		{
			@Override
			@SuppressWarnings("rawtypes")
			public DataSource map(DataSource orig, DataSourceReplacementContext context)
			{
				if (!(orig instanceof DatasetParameterSource))
					return orig;
				ParamID param = ((DatasetParameterSource)orig).getParamID();
				if (!param.getDataset().equals(old_name))
					return orig;
				return ((DatasetParameterSource)orig).withParamID(new ParamID(new_name, param.getField()));
			}
		};
	}
}
