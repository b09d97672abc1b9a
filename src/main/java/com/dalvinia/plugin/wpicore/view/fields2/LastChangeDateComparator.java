/*
 * Comparator that sorts field elements by the edit date in their datasource's metadata, newest
 * first.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;

import java.util.Comparator;

/**
 * Orders field elements by when their datasource was last changed, the latest first; fields never
 * changed (recorded values) come last.
 */
class LastChangeDateComparator implements Comparator<Object>
{
	public int compare(Object a, Object b)
	{
		// The arguments are swapped for descending order; Long.compare avoids the overflow that
		// subtracting Long.MIN_VALUE would cause.
		return Long.compare(editDate(b), editDate(a));
	}

	private static long editDate(Object element)
	{
		// Non-elements, missing or recorded sources, and missing metadata all get Long.MIN_VALUE,
		// so they sort last and tie with each other.
		if (!(element instanceof FieldElement))
			return Long.MIN_VALUE;
		DataSource source = ((FieldElement)element).getDataSource();
		if (source == null || FieldElement.isRecordedSource(source))
			return Long.MIN_VALUE;
		DataSourceMetaData meta = source.getMetaData();
		return meta == null ? Long.MIN_VALUE : meta.getEditDate();
	}
}
