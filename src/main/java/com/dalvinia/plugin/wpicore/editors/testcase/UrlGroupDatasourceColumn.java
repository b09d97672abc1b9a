/*
 * Property column for URL groups whose text summarizes the datasource state of the group's fields.
 * Its editing support is UrlDatasourceEditingSupport. getProperty and that support both take the
 * fields from UrlGroup.getFields, so the cell text always describes exactly the fields an edit
 * changes.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Item;

/**
 * URL explorer column telling, per URL group, whether the URL parts it groups replay as recorded
 * or come from configured datasources; editing it sets those datasources.
 */
class UrlGroupDatasourceColumn extends PropertyColumn<String>
{
	public static final String PROPERTY_GROUP_DATASOURCE = "UrlGroup-Datasource";

	UrlGroupDatasourceColumn(TestcaseEditorPane tceditor)
	{
		super(TextFactory.getText("Datasource"), String.class, PROPERTY_GROUP_DATASOURCE);
		_tceditor = tceditor;
		_layout_data = new ColumnWeightData(1, 100);
	}

	@Override
	protected String getProperty(Object element)
	{
		// Rows that are not URL groups, and groups with null or empty fields, show an empty cell.
		if (!(element instanceof UrlGroup))
			return null;
		Collection<FieldFacade> fields = ((UrlGroup) element).getFields();
		if (fields == null || fields.isEmpty())
			return null;
		for (FieldFacade field : fields)
		{
			// A field counts as recorded only when it has a current source whose initial author is
			// AutomatedDataSourceAuthor.Recorded. The first field failing that marks the whole
			// group as configured. For example, three fields of which one has another author show
			// configured.
			DataSource<?> source = field.getCurrentSource(true);
			if (source == null || !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(source)))
				return TextFactory.getText("UrlGroupDatasourceColumn.configured");
		}
		// Reached only when every field passed the check.
		return TextFactory.getText("UrlGroupDatasourceColumn.recorded");
	}

	@Override
	protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget)
	{
		return new UrlDatasourceEditingSupport(viewer, column_widget, _tceditor);
	}

	private final TestcaseEditorPane _tceditor;
}
