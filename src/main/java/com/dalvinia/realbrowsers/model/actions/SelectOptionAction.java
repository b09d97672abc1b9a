/*
 * Plays a step that picks an option in a select element: the locator finds the element, the option
 * datasource gives the value, and the interpretation tells the driver whether that value is the
 * option's text, value or index. The two Selector constants let editors read and change a step's
 * option and interpretation; their set methods work on a copy of the step, which keeps its id, and
 * mark the copy as edited. getDatasources reports the option datasource next to those of the
 * locator.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.Collection;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

/** Selects an option of a select element. */
public class SelectOptionAction extends ElementAction
{
    /** How the option's value is read: as its visible text, its value or its index. */
    public enum Interpretation
    {
        TEXT, VALUE, INDEX
    }

    public static final Selector<Step, DataSource<RealBrowser>> OPTION = new Selector<Step, DataSource<RealBrowser>>()
    {
        public DataSource<RealBrowser> get(Step step)
        {
            // Casts the step's action, so these selectors only suit steps whose action is a
            // SelectOptionAction; any other step throws ClassCastException.
            return ((SelectOptionAction)step.getAction())._option;
        }

        public Step set(Step step, DataSource<RealBrowser> option)
        {
            // The given step is left unchanged; callers must put the returned copy in its place.
            Step copy = step.copy();
            ((SelectOptionAction)copy.getAction())._option = option;
            copy.touch();
            return copy;
        }
    };

    public static final Selector<Step, Interpretation> INTERPRETATION = new Selector<Step, Interpretation>()
    {
        public Interpretation get(Step step)
        {
            return ((SelectOptionAction)step.getAction())._interpretation;
        }

        public Step set(Step step, Interpretation interpretation)
        {
            Step copy = step.copy();
            ((SelectOptionAction)copy.getAction())._interpretation = interpretation;
            copy.touch();
            return copy;
        }
    };

    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // The interpretation goes to the driver by its enum name, e.g. INDEX with option text "2"
        // passes "INDEX" and "2".
        driver.selectOption(locate(driver), text(_option, driver), _interpretation.name());
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        super.getDatasources(sources);
        // A null option is skipped so this method adds no nulls to the collection.
        if (_option != null)
            sources.add(_option);
    }

    private static final long serialVersionUID = 1L;

    private DataSource<RealBrowser> _option;
    private Interpretation _interpretation = Interpretation.TEXT;
}
