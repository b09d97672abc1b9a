/*
 * Option that picks a dataset parameter from a repository through a DatasetParameterSelector and
 * yields a DatasetParameterSource for it. Updates in the selector notify the owning
 * DataFieldSelector's listeners. A default source that is a DatasetParameterSource claims this
 * option and preloads its parameter.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.webperfcenter.param.ParamID;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.DatasetParameterSelector;
import com.dalvinia.swt.DatasetParameterSelectorListener;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DatasetFieldOption extends DataFieldOption
{


	public DatasetFieldOption(Repository repo)
	{
		// Fails at construction instead of later, when the selector control is built with the
		// repository.
		if (repo == null)
			throw new NullPointerException();

		_repository = repo;
	}

	@Override
	protected Control createSelectionControl(final DataFieldSelector dfs,Composite parent)
	{
				
		return new DatasetParameterSelector(parent, _repository, new DatasetParameterSelectorListener()
		{			
			@Override
			public void updateDataset(ParamID paramId, Object source)
			{				
				// Every dataset update is forwarded, whatever ParamID it carries.
				dfs.notifyListeners();	
			}
		});
	}

	@Override
	protected Control createSelectionControl(DataFieldSelector dfs, Composite parent, FormToolkit toolkit)
	{
		// Reuses the plain construction, then lets the toolkit adapt the composite so it takes on
		// the form look.
		Control c = createSelectionControl(dfs, parent);

		toolkit.adapt((Composite) c);
		return c;
	}

	@Override
	public boolean appearsValid()
	{
		return getParamId() != null;
	}

	public ParamID getParamId()
	{
		// The cast holds only after createControls has built a DatasetParameterSelector.
		return ((DatasetParameterSelector)_selection_control).getSelectedParamID();
	}

	public void setParamId(ParamID param_id)
	{
		((DatasetParameterSelector)_selection_control).setReplaceWith(param_id);
	}

	@Override
	VUStateDataSource getSelection()
	{
		// With no parameter chosen this returns null, so getSelectedField also yields null.
		// Otherwise each call builds a new source with a user-initiated context.
		ParamID param = getParamId();
		DatasetParameterSource source = null;
		if (param != null)
		{
			source = new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(),param);
		}


		return source;
	}

	@Override
	protected boolean applyDefaultSelection(VUStateDataSource source)
	{
		// Only DatasetParameterSource is claimed; its ParamID is handed to the selector through
		// setReplaceWith.
		if (source instanceof DatasetParameterSource)
		{
			setParamId(((DatasetParameterSource) source).getParamID());
			return true;

		}
		return false;
	}

	protected final Repository _repository;
	

}
