/*
 * Input dialog for one think time across several pages. Its message gets the page count, its
 * initial text is the shared think time formatted by DateUtil, and its input is checked by
 * ThinkTimeValidator. After OK, getNewThinkTime parses the text with
 * ThinkTimeEditingSupport.parseThinkTime.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

import java.util.Collection;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for one think time for the given pages; it starts with their think time when they all have
 * the same one.
 */
class EditThinkTimeDialog extends InputDialog
{
	EditThinkTimeDialog(Shell shell, Collection<WebPage> pages)
	{
		super(shell, TextFactory.getText("EditThinkTimeDialog.title"),
			TextFactory.getText("EditThinkTimeDialog.message", new Object[] { Integer.valueOf(pages.size()) }),
			getCommonThinkTime(pages), new ThinkTimeValidator());
	}

	/** The think time all pages share, as text; empty when they differ. */
	static String getCommonThinkTime(Collection<WebPage> pages)
	{
		// A Long rather than a long, so that null can mean no page has been seen yet; an empty
		// collection therefore also yields empty text.
		Long common = null;
		for (WebPage page : pages)
		{
			if (common == null)
				common = Long.valueOf(page.getTimeDelay());
			else if (common.longValue() != page.getTimeDelay())
				return "";
		}
		return common == null ? "" : DateUtil.toElapsedTimeString(common.longValue(), 0);
	}

	/** Valid after OK. */
	long getNewThinkTime()
	{
		// getValue holds the text last entered, so this parse relies on ThinkTimeValidator having
		// accepted that text.
		return ThinkTimeEditingSupport.parseThinkTime(getValue());
	}
}
