package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * Identifies a load profile by repository file path and load test name.
 */
public class LoadtestConfigEditorInput extends BaseLoadtestInput {

    public LoadtestConfigEditorInput(String repo_name, String loadtest_name) {
        super(repo_name, loadtest_name);
    }

    public LoadtestConfigEditorInput(Repository repo, LoadProfile profile) {
        this(repo.getFilePath(), profile.getName());
    }

    public LoadtestConfigEditorInput(IMemento memento) {
        super(memento);
    }    

    public LoadtestConfigEditorInput(final PropertyMap props) {
        super(props);
    }
    
    /**
     * @return the extension ID of the IElementFactory that should be used to restore
     * instances of this IPersistableElement from a persistence medium
     */
    @Override
    public String getFactoryId() {
        return "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInputFactory";
    }
    
    /**
     * Used as the persistent, static ID into the settings for the given object
     */
    @Override
    public String getSettingsGeneralKey() {
        return "LoadTestConfigEditor";
    }
    
    @Override
    public String getToolTipText() {
        String tip = TextFactory.getText("Load_Configuration:") + " " + getLoadtestName(); 
        // The read-only note appears only once an editor is attached. The cast expects that editor
        // to be a LoadtestConfigEditor.
        if (_editor != null && !((LoadtestConfigEditor) _editor).isModifiable()) {
            return tip + "\n" + TextFactory.getText("ReadOnly1");
        }
        return tip;
    }

}
