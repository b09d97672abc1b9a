/*
 * An editor input that names a dataset only by its repository name and dataset name. Two inputs
 * are equal when both names match. Both names can be changed after construction through the
 * setters. saveState writes both names to a memento under fixed keys, and the memento constructor
 * reads them back. The reported factory id is used to rebuild the input from that memento.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class DatasetEditorInput implements IEditorInput, IPersistableElement,
		INamedRepositoryElementEditorInput
{
	public DatasetEditorInput(String repo_name, String dataset_name)
	{
		_repository_name = repo_name;
		_dataset_name = dataset_name;
	}

	public DatasetEditorInput(IMemento memento)
	{
		// These keys must be the same as the ones saveState writes; both use the constants at the
		// end of the class.
		_repository_name = memento.getString(REPOSITORY_NAME);
		_dataset_name = memento.getString(DATASET_NAME);
	}

	@Override
	public String getFactoryId()
	{
		// The workbench uses this id to find the element factory that recreates the input from the
		// saved memento.
		return "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInputFactory";
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DatasetEditorInput))
		{
			return false;
		}

		DatasetEditorInput that = (DatasetEditorInput) obj;
		return Utils.equal(getRepositoryName(), that.getRepositoryName())
				&& Utils.equal(getDatasetName(), that.getDatasetName());
	}

	@Override
	public int hashCode()
	{
		// The hash uses the same two names that equals compares, so equal inputs always get equal
		// hashes.
		return getClass().hashCode()
				^ Utils.lookupHash(getRepositoryName())
				^ Utils.lookupHash(getDatasetName());
	}

	@Override
	public String getRepositoryName()
	{
		return _repository_name;
	}

	public String getDatasetName()
	{
		return _dataset_name;
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		// Only adapts to types this object already implements, such as IPersistableElement; any
		// other class gets null.
		if (adapter.isInstance(this))
		{
			return this;
		}
		return null;
	}

	@Override
	public void saveState(IMemento memento)
	{
		memento.putString(REPOSITORY_NAME, _repository_name);
		memento.putString(DATASET_NAME, _dataset_name);
	}

	@Override
	public boolean exists()
	{
		// Always true, even if the dataset no longer exists; DatasetEditor.createControl shows its
		// not-found message in that case.
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return WPImageCache.getInstance().getImageDescriptor("dataset.gif");
	}

	@Override
	public String getName()
	{
		return _dataset_name;
	}

	@Override
	public void setName(String name)
	{
		// Renaming changes equals and hashCode, so an input held in a hash-based collection has to
		// be taken out before the rename and put back afterwards.
		_dataset_name = name;
	}

	@Override
	public void setRepositoryName(String name)
	{
		_repository_name = name;
	}

	@Override
	public IPersistableElement getPersistable()
	{
		return this;
	}

	@Override
	public String getToolTipText()
	{
		return getName();
	}

	private String _repository_name;
	private String _dataset_name;

	private static String REPOSITORY_NAME = "repository-name";
	private static String DATASET_NAME = "dataset-name";
}
