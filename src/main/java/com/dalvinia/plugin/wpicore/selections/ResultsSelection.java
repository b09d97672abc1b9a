/*
 * Selects a single load test result, with its repository and a source id, as a plain JFace
 * ISelection rather than a structured one. The load profile is copied out of the result when the
 * selection is made. The selection counts as empty only when there is no result. Equality looks at
 * repository, profile and result, and the hash combines repository and result.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

public class ResultsSelection implements Cloneable, ISelection, iLoadtestSelection {
    /**
     * results must be non-null, because its load profile is read here and stored in _profile.
     */
    public ResultsSelection(LoadtestResult results, Repository repository, String source_id) {
        _result = results;
        _profile = results.getLoadProfile();
        _repository = repository;
        _source = source_id;
        if (_debug_progress) {
            Debug.log.out("LoadProfileSelection() -" + toString());
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelection#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Only the result matters for emptiness; the profile is not consulted.
        return _result == null;
    }
    
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            // We ARE cloneable.
            throw new RuntimeException(cnse);
        }
    }
    
    @Override
    public LoadProfile getLoadProfile() {
        return _profile;
    }
    
    @Override
    public ProfileTest getOldResults() {
        return null;
    }
    
    @Override
    public LoadtestResult getResult() {
        return _result;
    }
    
    @Override
    public String toString() {
        // Each part is null-guarded, so this works even when the debug log in the constructor
        // calls it early.
        return "results= " + (_result == null ? "null test" : _result.getName()) + " profile="
                + (_profile == null ? null : _profile.getName()) + ", repository="
                + (_repository == null ? "null repository" : _repository.getFilePath()) + ",\n      source= "
                + _source;
    }
    
    /**
     * Profile and result are compared only when this side's value is non-null, and the source id
     * is never compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ResultsSelection)) {
            return false;
        }
        ResultsSelection other = (ResultsSelection) obj;
        if (!_repository.equals(other._repository)) {
            return false;
        }
        if (_profile != null && !_profile.equals(other._profile)) {
            return false;
        }
        if (_result != null && !_result.equals(other._result)) {
            return false;
        }
        return true;
    }
    
    /**
     * XOR of the class hash with Utils.lookupHash of the repository and of the result. Profile and
     * source do not contribute.
     */
    @Override
    public int hashCode() {
        return (ResultsSelection.class.hashCode())
                ^ Utils.lookupHash(_repository)
                ^ Utils.lookupHash(_result);
    }
    
    @Override
    public Repository getRepository() {
        return _repository;
    }
    
    @Override
    public String getSource() {
        return _source;
    }
    
    private LoadtestResult _result;
    /**
     * These three fields are public and non-final, so outside code can reassign them after
     * construction and change what equals and hashCode see.
     */
    public LoadProfile _profile;
    public Repository _repository;
    public String _source;
    
    public static boolean _debug_progress = DebugProperties.getDebugState("ResultsSelection.progress");
    
}
