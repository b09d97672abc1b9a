/*
 * Lays out four selectors for a ramp and turns their values into a RampTestPlan. The public
 * constants serve both as text keys and as the keys the values are kept under in LegacyTestPlan.
 * createTestPlan first stores the widgets to those keys and then reads them back. importTestPlan
 * writes a plan's values to the keys and then loads the widgets from them.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import org.eclipse.swt.widgets.Composite;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;
import com.webperfcenter.util.TextFactory;

/**
 * The ramp editor: start users, users added every period, and the peak (the licensed maximum, or
 * a number of one's own). Its values are kept under LegacyTestPlan keys.
 */
public class RampEditor extends AbstractRampEditor
{
    public static final String START_USERS = "RampEditor.start_users";
    public static final String INCREASE_USERS = "RampEditor.increase_users";
    public static final String INCREASE_PERIOD = "RampEditor.increase_period";
    public static final String PEAK_USERS = "RampEditor.peak_users";

    public RampEditor(Composite parent, EditPanelUser user)
    {
        super(parent, user);
    }

    @Override
    protected void createContents(Composite parent)
    {
        // The defaults are 10 start users, 10 more users per step and a 60000 ms period. The peak
        // defaults to 0, which means the licensed maximum.
        addUserCountSelector(parent, TextFactory.getText("RampEditor.start_users"), START_USERS, 10);
        addUserCountSelector(parent, TextFactory.getText("RampEditor.increase_users"), INCREASE_USERS, 10);
        addDurationSelector(parent, TextFactory.getText("RampEditor.increase_every"), INCREASE_PERIOD, 60000);
        addOptionalUserCountSelector(parent, TextFactory.getText("RampEditor.licensed_peak"), TextFactory.getText("RampEditor.peak_users"),
            PEAK_USERS, 0);
    }

    /** @param max_vus the peak when no peak of one's own is chosen */
    @Override
    public ISteppedTestPlanFactory createTestPlan(long max_vus)
    {
        // store must run first; otherwise the plan would be built from the values stored last
        // rather than those on screen.
        store();
        // A peak of 0 stands for the default. With max_vus 500 and peak 0 the plan's peak is 500,
        // while a peak of 200 stays 200.
        long peak = LegacyTestPlan.getValueFromKey(PEAK_USERS, 0);
        return new RampTestPlan(LegacyTestPlan.getValueFromKey(START_USERS, 10), LegacyTestPlan.getValueFromKey(INCREASE_USERS, 10),
            LegacyTestPlan.getValueFromKey(INCREASE_PERIOD, 60000), peak > 0 ? peak : max_vus, 0);
    }

    @Override
    public boolean importTestPlan(ISteppedTestPlanFactory testplan)
    {
        if (testplan instanceof RampTestPlan)
        {
            RampTestPlan ramp = (RampTestPlan)testplan;
            LegacyTestPlan.setValueFromKey(START_USERS, ramp.getStartUsers());
            LegacyTestPlan.setValueFromKey(INCREASE_USERS, ramp.getIncreaseUsers());
            LegacyTestPlan.setValueFromKey(INCREASE_PERIOD, ramp.getPeriodMillis());
            LegacyTestPlan.setValueFromKey(PEAK_USERS, ramp.getPeakUsers());
            // Both the peak key and its .spinner key are written before load reads them back into
            // the widgets.
            LegacyTestPlan.setValueFromKey(PEAK_USERS + ".spinner", ramp.getPeakUsers());
            load();
        }
        return false;
    }
}
