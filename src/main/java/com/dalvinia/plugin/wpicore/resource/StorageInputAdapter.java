/*
 * Wraps an IStorage as an editor input: the name comes from the storage, the tooltip is given by
 * the caller, and there is no image.
 */
package com.dalvinia.plugin.wpicore.resource;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Opens a storage (e.g. a diagnostic log) in a text editor.
 */
public class StorageInputAdapter extends PlatformObject implements IStorageEditorInput
{
    /**
     * Both values are stored as given; the storage supplies the name on every call.
     */
    public StorageInputAdapter(IStorage storage, String tooltip)
    {
        _storage = storage;
        _tooltip = tooltip;
    }

    public IStorage getStorage()
    {
        return _storage;
    }

    public boolean exists()
    {
        // False keeps the input out of the workbench's list of recently opened editors.
        return false;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public String getName()
    {
        return _storage.getName();
    }

    public IPersistableElement getPersistable()
    {
        // Null means the editor is not restored in a later session.
        return null;
    }

    public String getToolTipText()
    {
        return _tooltip;
    }

    private final IStorage _storage;
    private final String _tooltip;
}
