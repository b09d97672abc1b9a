package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.NoopReportResult;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

/**
 * GUI Help action for report editor panels.
 */
public class GuiHelpAction extends GuiReportAction
{
    public final static String COMMAND = "help";
    public final static String ID_PARAM = "helpid";
    private String _help_id;

	/**
	 * Create a Help action.
	 */
	public GuiHelpAction(String help_id)
	{
		_help_id = help_id;
	}
	
	/**
	 * Display the Help text in a GUI Help tip.
	 */
	public ReportDispatchResult execute(ReportEditorPanel editor)
	{
		// Each invocation is counted in the usage log before the help is shown.
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPORTHELP);
		// Help id is namespaced before display, e.g. "overview" becomes
		// "com.dalvinia.analyzer.help.overview".
		AsyncUpdater.getInstance().showHelp("com.dalvinia.analyzer.help."+_help_id);
		// The report is left as is; the result only carries the help id.
		return new NoopReportResult(_help_id);

	}
}
