/*
 * Formats a UserLevel through localized text, using a separate message when the range is 0; the
 * shared INSTANCE is what UserCapacityAnalysis uses to name levels in goal failures.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.webperfcenter.util.TextFactory;

/** Renders a user level, e.g. "100 users (+-10)". */
public class UserLevelRenderer extends MetricRenderer
{
	public static final UserLevelRenderer INSTANCE = new UserLevelRenderer();

	@Override
	public String format(Object value)
	{
		UserLevel level = (UserLevel) value;
		if (level.getRange() == 0)
			return TextFactory.getText("UserLevelRenderer.users", level.getUsers());
		return TextFactory.getText("UserLevelRenderer.users_range", level.getUsers(), level.getRange());
	}

	private static final long serialVersionUID = 1L;
}
