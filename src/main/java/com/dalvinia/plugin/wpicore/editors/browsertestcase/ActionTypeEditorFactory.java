/*
 * Builds a step-type editor whose only control is the type drop-down; each pick is reported to the
 * editor's listener as a new value.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ChangeActionTypeAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.util.modification_listeners.Modifications;

/**
 * The title of a step editor: a drop-down button showing the step's type, from which the user
 * picks another type.
 */
public class ActionTypeEditorFactory
{
    public static EditorFactory<StepDescriptor> create(final StepDescriptor descriptor)
    {
        // The chosen descriptor is wrapped in Modifications.constant before it reaches the
        // listener, and the drop-down control alone makes up the whole editor.
        return (parent, listener) -> EditorFactories.wrapControl(
            ChangeActionTypeAction.createControl(parent, descriptor, chosen -> listener.changed(Modifications.constant(chosen))));
    }
}
