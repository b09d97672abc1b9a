/*
 * Builds multiplexed choice editors for step conditions. The condition editor offers a none choice
 * plus every comparison, plain and inverted. The completion-mode editor offers a single choice.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.NoValueChoice;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

/**
 * Editors of the conditions of browser steps: a verification (a comparison, plain or inverted,
 * between two values read at replay) and the completion mode of a step.
 */
public class ConditionEditor2
{
    public static EditorFactory<Condition> createConditionEditorFactory(Repository repo, SteppedTestcase testcase)
    {
        // One datasource context, filtered by the CONTEXTLESS and REAL_BROWSER attributes, is
        // shared by every comparison editor.
        DatasourceEditorInitializationContext context = new DatasourceEditorInitializationContext(repo, testcase,
            DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER), false);
        // The no-value choice lets a step without a condition show as none.
        ChoiceMultiplexer<Condition> choices = new ChoiceMultiplexer<Condition>()
            .add(new NoValueChoice<Condition>(TextFactory.getText("ConditionEditor2.none")));
        // Each comparison adds two choices, with the flag false and then true, so n comparisons
        // give 2n + 1 choices in all; for example, 3 comparisons give 7.
        for (BinaryComparison comparison : BinaryComparison.values())
        {
            choices.add(new ComparisonConditionEditor(comparison, false, repo, testcase, context));
            choices.add(new ComparisonConditionEditor(comparison, true, repo, testcase, context));
        }
        return choices.getEditorFactory();
    }

    public static EditorFactory<StepCompletionModel> createStepCompletionModelEditorFactory(Repository repo, SteppedTestcase testcase)
    {
        // The editor offers only the NONE completion-mode choice.
        return new ChoiceMultiplexer<StepCompletionModel>().add(StepCompletionModeEditor.NONE).getEditorFactory();
    }
}
