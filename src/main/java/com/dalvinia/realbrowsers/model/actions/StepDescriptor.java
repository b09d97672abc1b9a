/*
 * Maps each kind of step an editor offers to the BrowserAction class it creates and an optional
 * icon key, with descriptions looked up in the text resources by the constant's name.
 * getDescriptor classifies an existing step by its structure and the exact class of its action,
 * and create builds a replacement step of a chosen kind by instantiating that class reflectively.
 * Only constants with an action class can be created or offered as targets; DO_NOTHING,
 * SIMPLE_COMPOSITE and UNKNOWN exist only to classify steps.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.webperfcenter.util.TextFactory;

/**
 * The kinds of step the editors offer, with the action each creates. Texts are under
 * "StepDescriptor.NAME" (description) and "StepDescriptor.NAME.template" (the editor's template).
 */
public enum StepDescriptor
{
    /**
     * The declaration order sets the order of getCurrentDescriptors and the search order of
     * getDescriptor.
     */
    GOTO_URL(GotoUrlAction.class, null),
    CLICK(ClickElementAction.class, null),
    ENTER_TEXT(EnterTextAction.class, null),
    SELECT_OPTION(SelectOptionAction.class, null),
    SELECT_FRAME(SelectFrameAction.class, null),
    MOVE_MOUSE(MoveMouseAction.class, null),
    HOVER(HoverAction.class, null),
    VERIFY(VerifyAction.class, null),
    EXTRACT(ExtractAction.class, "action-extract-value.png"),
    EXECUTE_SCRIPT(ExecuteScriptAction.class, null),
    SCRIPTED(ScriptedAction.class, null),
    THINK(ThinkAction.class, null),
    BACK(BackAction.class, null),
    FORWARD(ForwardAction.class, null),
    /** A step of one action with no action. */
    DO_NOTHING(null, "action-blank.png"),
    /** A compound step. */
    SIMPLE_COMPOSITE(null, null),
    UNKNOWN(null, null);

    StepDescriptor(Class<? extends BrowserAction> action, String image)
    {
        _action = action;
        _image = image;
    }

    public static StepDescriptor getDescriptor(ToStep to_step)
    {
        Step step = to_step.toStep();
        // Compound steps are checked first since they carry no action.
        if (step instanceof CompoundStep)
            return SIMPLE_COMPOSITE;
        // A single-action step without an action is DO_NOTHING; any other actionless step is
        // UNKNOWN.
        if (step.getAction() == null)
            return step instanceof SingleActionStep ? DO_NOTHING : UNKNOWN;
        return getDescriptor(step.getAction());
    }

    static StepDescriptor getDescriptor(BrowserAction action)
    {
        // Matches the exact class, so a subclass of a listed action comes out UNKNOWN; the
        // actionless constants never match since their class is null.
        for (StepDescriptor d : values())
            if (d._action == action.getClass())
                return d;
        return UNKNOWN;
    }

    /** The kinds a step can be changed to. */
    public static List<StepDescriptor> getCurrentDescriptors()
    {
        List<StepDescriptor> result = new ArrayList<StepDescriptor>();
        // Leaves out DO_NOTHING, SIMPLE_COMPOSITE and UNKNOWN, which have no action class and so
        // cannot be made by create.
        for (StepDescriptor d : values())
            if (d._action != null)
                result.add(d);
        return result;
    }

    public boolean is(ToStep step)
    {
        return getDescriptor(step) == this;
    }

    public String getDescription()
    {
        return TextFactory.getText("StepDescriptor." + name());
    }

    public String getTranslatableTemplate()
    {
        return TextFactory.getText("StepDescriptor." + name() + ".template");
    }

    /** The icon's image key; null for none. */
    public String getImageKey()
    {
        return _image;
    }

    /**
     * A step of this kind in place of the given one: same id and options, a new action (keeping
     * the element locator when both are element actions).
     */
    public Step create(Step step)
    {
        // Compound steps and actionless kinds are refused, since withAction exists only on
        // SingleActionStep.
        if (_action == null || !(step instanceof SingleActionStep))
            throw new IllegalArgumentException("cannot make a " + name() + " step");
        BrowserAction action;
        try
        {
            // Each listed action class needs a no-argument constructor; a missing or failing one
            // surfaces as IllegalStateException.
            action = _action.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        // Carrying the locator over lets e.g. a click become a hover on the same element;
        // otherwise the new action keeps the defaults its constructor set.
        if (action instanceof ElementAction && step.getAction() instanceof ElementAction)
            ((ElementAction)action).setLocator(((ElementAction)step.getAction()).getLocator());
        SingleActionStep result = ((SingleActionStep)step).withAction(action);
        // Marks the result as edited; the given step itself is not modified.
        result.touch();
        return result;
    }

    private final Class<? extends BrowserAction> _action;
    private final String _image;
}
