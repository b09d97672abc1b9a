/*
 * Turns an action link from a shown report into code that the report's editor panel runs.
 * createAction compares the link's command with the help command and builds a help action from the
 * link's id parameter; any other command gets an action that only logs the command and returns a
 * no-op result. createAction therefore never returns null.
 */
package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.NoopReportResult;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.builder.GuiPassthroughAction;

/**
 * An action link clicked in a shown report, carried out by the report's editor panel.
 */
public abstract class GuiReportAction
{
    public abstract ReportDispatchResult execute(ReportEditorPanel editor);

    /** The action for the link's command; an unknown command does nothing. */
    public static GuiReportAction createAction(final GuiPassthroughAction action)
    {
        if (GuiHelpAction.COMMAND.equals(action.getCommand()))
            return new GuiHelpAction(action.getParameter(GuiHelpAction.ID_PARAM));
        // Fallback for unknown commands; the command name goes into both the log and the result.
        return new GuiReportAction()
        {
            @Override
            public ReportDispatchResult execute(ReportEditorPanel editor)
            {
                Debug.log.out("GuiReportAction - unknown report action: " + action.getCommand());
                return new NoopReportResult(action.getCommand());
            }
        };
    }
}
