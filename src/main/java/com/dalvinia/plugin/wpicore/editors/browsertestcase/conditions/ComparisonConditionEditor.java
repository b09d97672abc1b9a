/*
 * Represents one choice in a multiplexed condition editor: a single binary comparison paired with
 * an inverted flag. The label comes from the comparison's translatable string for that inversion.
 * recognize matches an existing condition to this choice by comparison identity and inversion, and
 * create builds a new condition when the user switches to this choice. getEditorFactory supplies
 * the form for editing the chosen condition's two operands. create and recognize both key off the
 * same comparison and inversion pair.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditorFactory;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

public class ComparisonConditionEditor implements EditableChoice<ComparisonCondition>
{
    /**
     * The comparison this choice stands for; recognize compares it by identity (==), so conditions
     * must hold the very same instance to match.
     */
    private final BinaryComparison _comparison;
    /**
     * Whether this choice is the negated form; two editors with the same comparison but different
     * flags are separate choices.
     */
    private final boolean _is_inverted;
    private final Repository _repo;
    private final ITestcase _testcase;
    private final DatasourceEditorInitializationContext _data_source_editor_context;
    public ComparisonConditionEditor(BinaryComparison comparison,
                                     boolean is_inverted,
                                     Repository repo,
                                     ITestcase testcase,
                                     DatasourceEditorInitializationContext data_source_editor_context)
    {
        _comparison = comparison;
        _is_inverted = is_inverted;
        _repo = repo;
        _testcase = testcase;
        _data_source_editor_context = data_source_editor_context;
    }

    public String getName()
    {
        // The title is the comparison's wording for the current inversion, so the negated and
        // plain forms get different labels.
        return TranslatableTemplate.getTitleString(
                _comparison.getTranslatableString(_is_inverted));
    }

    public ImageDescriptor getImageDescriptor()
    {
        // No icon is shown for this choice.
        return null;
    }

    public ComparisonCondition create(Object previous)
    {

        // Default operands are fixed empty-string sources, each created in its own user-initiated
        // context, and used when there is nothing to carry over.
        DataSource rhs = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
        DataSource lhs = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");

        // If the previous object was of the same type, its datasources are carried over
        if (previous instanceof ComparisonCondition)
        {
            // Switching from another comparison keeps the operands the user already entered, e.g.
            // moving to the inverted form keeps both sides and changes only the comparison and
            // flag.
            rhs = ((ComparisonCondition)previous).getRHS();
            lhs = ((ComparisonCondition)previous).getLHS();
        }

        ComparisonCondition value = new ComparisonCondition(_comparison, lhs, rhs);
        // Inversion is set after construction because the constructor takes only the comparison
        // and operands.
        value.setInverted(_is_inverted);
        return value;
    }

    public boolean recognize(Object this_choice)
    {
        if (!(this_choice instanceof ComparisonCondition))
        {
            return false;
        }

        ComparisonCondition condition = (ComparisonCondition) this_choice; 
        // Both must match: a condition with the same comparison but the opposite inversion belongs
        // to the sibling choice.
        return condition.getComparison() == _comparison &&
               condition.isInverted() == _is_inverted;
    }

    public EditorFactory<ComparisonCondition> getEditorFactory(ControlFactory switcher)
    {
        // One sub-editor per operand, left then right, each an inline datasource editor built from
        // the shared context.
        ArrayList<EditorFactory<ComparisonCondition>> params = new ArrayList<EditorFactory<ComparisonCondition>>();
        params.add(new SubEditorFactory<ComparisonCondition, DataSource>
           (ComparisonCondition.LEFT_HAND_SIDE, new InlineDatasourceEditorFactory(_data_source_editor_context)));
        params.add(new SubEditorFactory<ComparisonCondition, DataSource>
           (ComparisonCondition.RIGHT_HAND_SIDE, new InlineDatasourceEditorFactory(_data_source_editor_context)));
        // The form carries the same translatable string as getName and includes the switcher
        // control passed in.
        return new TranslatableEditorFactory<ComparisonCondition>(_comparison.getTranslatableString(_is_inverted),
        		EditorFactories.wrapControlFactory(switcher), params);
    }
}
