/*
 * Selection of one dataset within a repository, empty when the dataset is null. Equality requires
 * equal repositories and the very same dataset object, and clone makes a shallow copy that shares
 * both. Construction can log the new selection when the progress debug flag is on.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

public class DatasetSelection implements Cloneable, ISelection, IRepositoryElementSelection {


	//---------------------------------------------------------------//
	public DataSet _dataset;
	public Repository _repository;
	public String _source;
	
	//---------------------------------------------------------------//

	public DatasetSelection(DataSet dataset, Repository repository) {
		_dataset = dataset;
		_repository = repository;
		// The flag is a static field, read from the debug properties when the class loads.
		if (_debug_progress) {
			Debug.log.out("DatasetSelection() -" + this);
		}
	}

	//---------------------------------------------------------------//

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return _dataset == null;
	}
	
	// - - - - - - - - -
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the dataset and
			// repository; because the class implements Cloneable, the checked exception is wrapped
			// only to satisfy the signature.
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}

	// - - - - - - - - - 
	
	public DataSet getDataset() {
		return _dataset;
	}
	
	@Override
	public Repository getRepository() {
		return _repository;
	}
	
	// - - - - - - - - - 
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "dataset=" + _dataset.getName() +
				", repository=" + _repository.getFilePath();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DatasetSelection))
			return false;
		DatasetSelection other = (DatasetSelection) obj;
		// The dataset is compared by identity rather than equals, so two distinct dataset objects
		// give unequal selections even if their contents match.
		return Utils.equal(_repository, other._repository)
			&& _dataset == other._dataset;
	}
	
	@Override
	public int hashCode() {
		// Rotating the dataset hash by two bits keeps equal repository and dataset hashes from
		// cancelling to zero under XOR.
		return Utils.lookupHash(_repository) ^ Integer.rotateLeft(Utils.lookupHash(_dataset), 2);
	}

	public static boolean _debug_progress = DebugProperties.getDebugState("DatasetSelection.progress");
}
