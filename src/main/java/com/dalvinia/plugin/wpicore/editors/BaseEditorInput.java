package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.PropertyMap;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Input for a base editor.
 * Its state is kept in a property map, which is persisted in the memento
 * and in the dialog settings.
 */
public class BaseEditorInput  implements IEditorInput, IPersistableElement
{
    protected PropertyMap _properties;

    /**
     * key names the entry in the dialog settings. A null key gives an empty map and leaves _key
     * unset.
     */
    public BaseEditorInput(String key) 
    {
        _properties = new PropertyMap();
        restoreProperties(key);
    }

    private void restoreProperties(String key)
    {
        if (key == null) 
            return;     // nothing to restore
        
        _key = key;
        // The section is the fixed prefix plus the subclass key, for example
        // "editors.settingsStore.BaseEditorInput". saveSettings must use the same section.
        String settings_key = getBaseSettingsKey() + getSettingsGeneralKey();
        org.eclipse.jface.dialogs.IDialogSettings settings = WpiCore.getDefault().getSettings(settings_key);
        if (settings == null)
            return;     // first time caller will not find existing settings
        
        String props_string = settings.get(key);
        if (props_string == null)
            return;     // caller will not find this entry first time either
        
        // The stored entry fully replaces the current map contents.
        _properties.clear();
        _properties.loadFromString(props_string);
    }
    
    public BaseEditorInput(IMemento memento)
    {
        // The state is read from the text data first and from the "textdata" attribute second,
        // matching the two writes in saveState. If both are missing, the constructor throws. _key
        // is not set on this path.
        String props_string = memento.getTextData();
        if (props_string == null) {
            // for some reason, the text data does not always come back
            props_string = memento.getString(DATA_PROP_NAME);
            // for some reason, the string data does not always get restored either
            // TODO - figure out the lifecycle of the memento and create this input before it gets deleted
            if (props_string == null) {
                Debug.log.out("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!");
                throw new RuntimeException("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!");
            }
        }
        _properties = new PropertyMap();
        _properties.loadFromString(props_string);
    }
    
    public BaseEditorInput(PropertyMap map) 
    {
        // The map is kept by reference, so the caller and this input share changes.
        _properties = map;
    }
    
    public PropertyMap getProperties() 
    {
        return _properties;
    }
    
    /**
     * Associates the given editor with this input.
     * @param editor base editor part
     */
    public void setEditor(BaseEditor editor) 
    {
        _editor = editor;
    }
    
    /**
     * This is a hook for subclasses to write their state into the map before it is serialized. It
     * is empty here.
     */
    public void saveState (PropertyMap props) {};
    /**
     * Returns whether this editor input exists.
     *
     * @return <code>true</code> if the editor input exists; 
     *    <code>false</code> if it does not exist
     */
    public boolean exists() {
        return true;
    }
 
    /**
     * Returns the image descriptor for this input. 
     *
     * @return the image descriptor for this input, or <code>null</code>
     *  if there is no image
     */
    public ImageDescriptor getImageDescriptor() {
        return null;
    }
 
    /**
     * Returns the name of this editor input for display purposes.
     *
     * @return the name string; never <code>null</code>
     */
    public String getName() {
        return "BaseEditor";
    }
 
   public IPersistableElement getPersistable() {
        return this;
    }
 
    
   public String getToolTipText() {
        return "Tooltip about the BaseEditor";
    }
    
   public Object getAdapter(Class adapter) {
        Object result = null;
        // Returns this input for any type it is an instance of, and null otherwise.
        if (adapter.isInstance(this)) {
            result = this;
        } 
        
        return result;
    }
  
   public String getFactoryId() {
        return "com.dalvinia.plugin.wpicore.editors.BaseEditorInputFactory";
    }
 
   public void saveState(IMemento memento)
    {
        // first ask the editor to update the property map for our state
        if ((_editor != null) && (!_editor.isDisposed()))
            _editor.saveState();
        
        saveState(_properties);
        String data = _properties.saveToString();
        memento.putTextData(data);
        memento.putString(DATA_PROP_NAME, data);  // it seems the text data is not always restored correctly
    }
    
    /** 
     * Saves the property map to the dialog settings
     */
    public void saveSettings()
    {
        saveState(getProperties());
        String settings_key = getBaseSettingsKey() + getSettingsGeneralKey();
        org.eclipse.jface.dialogs.IDialogSettings settings = WpiCore.getDefault().getSettings(settings_key);
        String data = getProperties().saveToString();
        // The map is stored under the key given at construction, in the same section
        // restoreProperties reads.
        settings.put(_key, data);
    }
    
    public String getSettingsGeneralKey()
    {
        return "BaseEditorInput";
    }

    private String getBaseSettingsKey() 
    {
        // DO NOT CHANGE THIS without reviewing all subclasses
        return("editors.settingsStore.");
    }


    public BaseEditor   _editor = null;
    private String      DATA_PROP_NAME = "textdata";
    private String      _key;
}
