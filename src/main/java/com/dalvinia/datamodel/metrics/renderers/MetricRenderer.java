/*
 * render handles the null case and the context's escaping. Each shared renderer implements only
 * format, for a non-null value of its expected type; a value of another type fails with
 * ClassCastException.
 */
package com.dalvinia.datamodel.metrics.renderers;

import java.io.Serializable;
import java.util.Collection;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.NumberUtil;

/**
 * Turns a metric value into text. A null value renders as "-".
 */
public abstract class MetricRenderer implements Serializable
{
	/** Counts, with grouping separators. */
	public static final MetricRenderer COUNT = new MetricRenderer()
	{
		public String format(Object value)
		{
			return NumberUtil.formatInteger(((Number) value).longValue());
		}
	};

	/** Numbers with up to two decimals. */
	public static final MetricRenderer DECIMAL = new MetricRenderer()
	{
		public String format(Object value)
		{
			// Uses the default locale, with grouping: 1234.5 gives "1,234.50" in an English
			// locale.
			return String.format("%,.2f", ((Number) value).doubleValue());
		}
	};

	/** Durations in milliseconds. */
	public static final MetricRenderer DURATION = new MetricRenderer()
	{
		public String format(Object value)
		{
			double ms = ((Number) value).doubleValue();
			// Below 1000 the value prints as rounded milliseconds, so 250.4 gives "250ms"; larger
			// values go to DateUtil as a rounded long.
			return ms < 1000 ? Math.round(ms) + "ms" : DateUtil.toDurationString(Math.round(ms), 2);
		}
	};

	/** Percentages held as 0-100. */
	public static final MetricRenderer PERCENT = new MetricRenderer()
	{
		public String format(Object value)
		{
			// "%%" prints a literal percent sign: 12.34 gives "12.3%".
			return String.format("%.1f%%", ((Number) value).doubleValue());
		}
	};

	/** Byte counts. */
	public static final MetricRenderer BYTES = new MetricRenderer()
	{
		public String format(Object value)
		{
			return NumberUtil.formatBytes(((Number) value).longValue());
		}
	};

	/** Bytes per second. */
	public static final MetricRenderer BYTES_PER_SEC = new MetricRenderer()
	{
		public String format(Object value)
		{
			return NumberUtil.formatBytesTransferSpeed(((Number) value).floatValue());
		}
	};

	/** Text, or the number of items of a collection. */
	public static final MetricRenderer TEXT = new MetricRenderer()
	{
		public String format(Object value)
		{
			// A collection shows its size, so a list of three items renders as "3".
			return value instanceof Collection ? String.valueOf(((Collection<?>) value).size()) : value.toString();
		}
	};

	public String render(Object value, MetricRenderingContext context)
	{
		// The dash for null goes through escape like any other text.
		return context.escape(value == null ? "-" : format(value));
	}

	public abstract String format(Object value);

	private static final long serialVersionUID = 1L;
}
