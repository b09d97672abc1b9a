/*
 * Wraps a single field element as a minimal editor input that never exists on disk and cannot be
 * persisted, exposing the element's name and document content. Equality uses the identity of the
 * wrapped element, so two inputs are equal only when they wrap the same element object.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class FieldElementInput
    implements IEditorInput
{
    public FieldElementInput(FieldMapElement.FieldElement ele){
        if (ele == null){
            throw new NullPointerException("element");
        }
        _element = ele;
    } 
 
    @Override
    public boolean exists(){
        return false;
    }
        
    @Override
    public ImageDescriptor getImageDescriptor(){
        return ImageDescriptor.getMissingImageDescriptor();
    }
    
    @Override
    public String getName(){
        return _element.getName();
    }

    @Override
    public IPersistableElement getPersistable(){
        return null;
    }

    @Override
    public String getToolTipText(){
        return getName();
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public Object getAdapter(Class adapter){
        // Adapts only to types this object already implements, returning itself; every other
        // request yields null.
        if (adapter.isInstance(this))
            return this;
        return null;
    }

    public String getDocumentContent()
    {
        return _element.getDocumentContent();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof FieldElementInput == false)
            return false;
        // Uses reference comparison rather than equals. hashCode matches this by using
        // System.identityHashCode.
        return _element == ((FieldElementInput)obj)._element;
    }

    @Override
    public int hashCode()
    {
        return FieldElementInput.class.hashCode()
            ^ System.identityHashCode(_element);
    }

    private final FieldMapElement.FieldElement _element;
}
