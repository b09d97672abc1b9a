/*
 * A placeholder choice for a multiplexed choice editor: it matches only a null value, creates null
 * and has no icon.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The choice of a step setting that is not set yet (a new step): it shows only the chooser of
 * the other choices.
 */
public class NoValueChoice<E> implements EditableChoice<E>
{
    public NoValueChoice(String name)
    {
        _name = name;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    @Override
    public E create(Object previous)
    {
        return null;
    }

    @Override
    public boolean recognize(Object value)
    {
        // Only null is recognized, so once any value is set this choice no longer matches it.
        return value == null;
    }

    @Override
    public EditorFactory<E> getEditorFactory(ControlFactory switcher)
    {
        // Its editor is just the switcher control passed in, with no field for a value.
        return EditorFactories.wrapControlFactory(switcher);
    }

    private final String _name;
}
