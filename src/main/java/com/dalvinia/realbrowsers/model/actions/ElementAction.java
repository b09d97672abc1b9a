/*
 * Base of actions aimed at one element. It holds an ElementLocator, resolves it to the driver's
 * locator string when the step plays, and reports the locator's datasource when the locator has a
 * single one. LOCATOR lets callers read a step's locator, or get a changed copy of the step.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Selector;

/** An action on one element of the page, found by a locator. */
public abstract class ElementAction extends BrowserAction
{
    /** The locator of a step's element action; setting it gives a copy of the step. */
    public static final Selector<Step, ElementLocator> LOCATOR = new Selector<Step, ElementLocator>()
    {
        public ElementLocator get(Step step)
        {
            return ((ElementAction)step.getAction()).getLocator();
        }

        public Step set(Step step, ElementLocator locator)
        {
            // The cast requires the step's action to be an ElementAction; the locator is set on
            // the copy's action, and the copy is touched and returned.
            Step copy = step.copy();
            ((ElementAction)copy.getAction()).setLocator(locator);
            copy.touch();
            return copy;
        }
    };

    public ElementLocator getLocator()
    {
        return _locator;
    }

    public void setLocator(ElementLocator locator)
    {
        _locator = locator;
    }

    /** The driver's locator of the element; throws when none is set. */
    protected String locate(BrowserDriver driver)
    {
        // An IllegalStateException instead of handing the driver null; run records it as the
        // step's error.
        if (_locator == null)
            throw new IllegalStateException("no element locator");
        return _locator.resolve(driver);
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        // Only a locator with a single datasource contributes; any other kind adds nothing.
        if (_locator instanceof ElementLocatorWithSingleDatasource)
            sources.add(((ElementLocatorWithSingleDatasource)_locator).getDatasource());
    }

    private static final long serialVersionUID = 1L;

    private ElementLocator _locator;
}
