package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choosable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.realbrowsers.model.steps.StepCompletionMode;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Editor for defining the StepCompletionModel.  As StepCompletionModes expand, this
 * editor should be concrete instances for each mode.
 *
 */
public class StepCompletionModeEditor implements EditableChoice<StepCompletionModel>, Choosable<StepCompletionModel>
{
    /**
     * This is the only instance, since the constructor is private. A new mode needs its own
     * constant here and a case in create().
     */
    public static final StepCompletionModeEditor NONE = new StepCompletionModeEditor(StepCompletionMode.NONE);
    private StepCompletionMode _mode;

    private StepCompletionModeEditor(StepCompletionMode mode)
    {
        _mode = mode;
    }

	public boolean recognize(Object other)
    {
        if (!(other instanceof StepCompletionModel))
        {
            return false;
        }
        
        StepCompletionModel this_choice = (StepCompletionModel)other;
        // Matching is by mode alone, so any model whose mode is NONE selects this choice.
        return this_choice.getMode() == _mode;
    }

    public String getName()
    {
        return TranslatableTemplate.getTitleString(getTemplateString());
    }

    
    private String getTemplateString()
    {
         // The text key is built from the mode's string form, such as
         // "StepCompletionModeEditor.NONE". Renaming a mode therefore needs a matching text entry.
         return TextFactory.getText("StepCompletionModeEditor."+_mode);
    }
    
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public StepCompletionModel create(Object other)
    {
        // Add a case statement for each type of mode that might be viewed/edited
        switch (_mode)
        {
            case NONE: return StepCompletionModel.none();
            // This is reached only for a mode with no case above. The argument is ignored; every
            // mode builds a fresh model.
            default: throw new UnsupportedOperationException("unreachable code");
        }
    }

    public EditorFactory<StepCompletionModel> getEditorFactory(ControlFactory chooser)
    {
        // As of now, only case is None, which has nothing to configure.  If
        // more are added, then add a new type of TranslatableEditorFactory
        // that incorporates the appropriate subtype of StepCompletionModel.
        return new TranslatableEditorFactory<StepCompletionModel>(getTemplateString(),
        		EditorFactories.wrapControlFactory(chooser),
                new ArrayList<EditorFactory<StepCompletionModel>> ());
    }
}
