/*
 * Offers the dataset-on-demand editor for DatasetParameterSource, but only for sources that some
 * mode in the shared DODParams matches, and builds DatasetOnDemandDatasourceEditor with those
 * params. completeConfiguration finds the modes used by a field's data-source tree. If there are
 * any, it makes sure the initial dataset is in the repository and lets each of those modes finish
 * its setup.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class DatasetOnDemandEditorEntry extends DataSourceEditorEntry
{

	public DatasetOnDemandEditorEntry(DODParams params)
	{
		// Registers the handled source type, the editor class, a localized label and the SIMPLE
		// attribute.
		super(DatasetParameterSource.class,DatasetOnDemandDatasourceEditor.class,
				TextFactory.getText("DatasetOnDemandEditorEntry.name"),
				DataSourceEditorEntry.Attribute.SIMPLE);

		_params = params;
	}
	@Override
	public boolean canEdit(DatasourceEditorSelectionContext selection)
	{
		DataSource<?> source = selection.getSource();

		if (source == null)
			return false;

		// A match by any single mode is enough.
		for (DodDatasourceMode mode : _params.getModes())
		{
			if (mode.matchesSource(source))
				return true;
		}

		return false;
	}

	@Override
	protected DatasourceEditor constructEditor(DatasourceEditorInitializationContext initcontext, Composite parent) throws Exception
	{		
		return new DatasetOnDemandDatasourceEditor(initcontext, parent,_params);

	}

	

	public void completeConfiguration(FieldFacade field,Repository repo)
	{
		Collection<DodDatasourceMode> modes = findReferencedModes(field);

		// When the field uses no mode, the repository is left untouched.
		if (modes.isEmpty())
			return;
			
		String dsname = _params._initial_dataset.getName();
		// This is an identity check, so the dataset is added when the repository has none under
		// that name or holds a different object with that name.
		if (repo.getDataset(dsname) != _params._initial_dataset)
		{
			repo.addDataset(_params._initial_dataset);
		}

		// Each referenced mode appears once in the collection, so each is completed once.
		for (DodDatasourceMode mode : modes)
			mode.completeConfiguration();

	}

	/*
	 * true if a datasource of the field refers to a param in our holding dataset
	 */
	private boolean isDatasetReferenced(FieldFacade field)
	{
		Set<DatasetParameterSource> datasets = DataSourceAnalyzer.findReferencedDataSourcesOfType(field.getCurrentSource(true),
				DatasetParameterSource.class);

		for (DatasetParameterSource dps : datasets)
		{
			// Matching is by dataset name only, taken from the parameter's ParamID.
			if (_params._initial_dataset.getName().equals(dps.getParamID().getDataset()))
				return true;
		}

		return false;

	}


	private Collection<DodDatasourceMode> findReferencedModes(FieldFacade field)
	{
		DataSource field_source = field.getCurrentSource(true);
		// A field with no source uses no modes.
		if (field_source == null)
			return Collections.emptySet();

		List<DodDatasourceMode> selected_modes = new LinkedList<DodDatasourceMode>();
		// A copy, so the removals below leave the params' list unchanged.
		List<DodDatasourceMode> available_modes = new LinkedList<DodDatasourceMode>(_params.getModes());

		Iterator<DataSource> it = DataSourceAnalyzer.dataSourceIterator(field_source).iterator();
		while (it.hasNext())
		{
			DataSource ds = it.next();

			// Only sources specifically authored by the dataset-on-demand assistant are matched
			// against modes.
			if (!DataSourceAnalyzer.isSpecificallyAuthoredBy(ds, AutomatedDataSourceAuthor.DatasetOnDemandAssistant))
				continue;


			Iterator<DodDatasourceMode> mode_it = available_modes.iterator();
			while (mode_it.hasNext())
			{
				DodDatasourceMode mode = mode_it.next();
				if (mode.matchesSource(ds))
				{
					selected_modes.add(mode);
					// Removing the mode adds it at most once. E.g. with modes A and B, if the
					// first assistant source matches A, then selected is [A] and available is [B].
					mode_it.remove();
				}
			}

			// Stops traversing once every mode has been found.
			if (available_modes.isEmpty())
				break;
		

		}

		// Modes come back in the order they were first matched during the traversal.
		return selected_modes;
	}

	

	private final DODParams _params;

	
}
