/*
 * Turns a ValueComparison into cell text. Subclasses supply formatValue for one unsigned
 * magnitude, and format uses that same method for both the value and the bracketed signed
 * difference. The two shared instances format byte sizes and plain counts.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.NumberUtil;

/**
 * Formats a {@link ValueComparison} for a cell: the value, followed by the signed difference from
 * the compared value in brackets when it differs.
 */
public abstract class ComparisonFormatter
{
	/** Formats one value (or a difference, without its sign). */
	protected abstract String formatValue(long value);

	public String format(ValueComparison comparison)
	{
		String text = formatValue(comparison.getValue());
		Long diff = comparison.getDifference();
		// A missing or zero difference shows the value alone. For example, value 1200 against 1000
		// gives difference 200, so the text is formatValue(1200) followed by " (+"
		// formatValue(200) ")".
		if (diff == null || diff.longValue() == 0)
			return text;
		// formatValue only ever sees a magnitude, so the sign is written here. A difference of
		// -300 becomes "-" plus formatValue(300).
		return text + " (" + (diff.longValue() > 0 ? "+" : "-") + formatValue(Math.abs(diff.longValue())) + ")";
	}

	/** Sizes in bytes, kB, MB. */
	public static final ComparisonFormatter SIZE_FORMATTER = new ComparisonFormatter()
	{
		@Override
		protected String formatValue(long value)
		{
			return NumberUtil.formatBytes(value);
		}
	};

	/** Plain counts. */
	public static final ComparisonFormatter DELTA_FORMATTER = new ComparisonFormatter()
	{
		@Override
		protected String formatValue(long value)
		{
			return NumberUtil.formatInteger(value);
		}
	};
}
