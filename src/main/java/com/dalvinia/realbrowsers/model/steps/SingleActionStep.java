/*
 * A step holding one browser action, plus how replay decides it is complete and an optional
 * handler for an alert the action raises. withAction changes a step's kind while keeping its id
 * and settings, and setCompletionModel turns whatever condition it is given into a
 * StepCompletionModel.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;

/** A step of one action, with when it is complete and how an alert it raises is answered. */
public class SingleActionStep extends Step
{
    public SingleActionStep(BrowserAction action)
    {
        _action = action;
    }

    @Override
    public BrowserAction getAction()
    {
        return _action;
    }

    /** A copy of this step (same id and options) with another action. */
    public SingleActionStep withAction(BrowserAction action)
    {
        // The copy is deep, so its completion model and alert handler are copies and the original
        // step is left alone.
        SingleActionStep copy = (SingleActionStep)copy();
        copy._action = action;
        return copy;
    }

    public StepCompletionModel getCompletionModel()
    {
        return _completion;
    }

    /** Null for none; a plain condition makes the step wait for it. */
    public void setCompletionModel(Condition condition)
    {
        // Null becomes the empty model rather than null, so getCompletionModel does not return
        // null after this call.
        if (condition == null)
            _completion = StepCompletionModel.none();
        else if (condition instanceof StepCompletionModel)
            _completion = (StepCompletionModel)condition;
        else
            _completion = new StepCompletionModel(StepCompletionMode.CONDITION, condition);
    }

    /** How an alert the action raises is answered; null when none is expected. */
    public HandleAlertAction getAlertHandler()
    {
        return _alert_handler;
    }

    public void setAlertHandler(HandleAlertAction handler)
    {
        _alert_handler = handler;
    }

    private static final long serialVersionUID = 1L;

    private BrowserAction _action;
    /**
     * Starts as the same empty model that setCompletionModel(null) sets.
     */
    private StepCompletionModel _completion = StepCompletionModel.none();
    private HandleAlertAction _alert_handler;
}
