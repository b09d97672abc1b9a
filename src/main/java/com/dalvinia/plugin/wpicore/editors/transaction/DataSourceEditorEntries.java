/*
 * Registers which editor handles which data source type, as a fixed list of entries with labels
 * and filter attributes. createEditorEntries builds a fresh set of entries on every call, so
 * editors cached by one set are not shared with another. The scripted source entry appears only
 * when scripting is enabled in the system properties. byAttributes returns a factory that filters
 * this list, keeping each entry that shares at least one attribute with the requested set.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry.Attribute;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry.Factory;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.ScriptedSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataSourceEditorEntries {
	/**
	 * Marked both SIMPLE and CONTEXTLESS, so either filter selects it.
	 */
	public static DataSourceEditorEntry createTextConstantEditorEntry() {
		return new DataSourceEditorEntry(
				ConstantDataSource.class,
				TextDatasourceEditor.class,
				TextFactory.getText("Text_constant") /* String constants */,
				DataSourceEditorEntry.Attribute.SIMPLE,
				DataSourceEditorEntry.Attribute.CONTEXTLESS);
	}

	public static DataSourceEditorEntry createDatasetEditorEntry() {
		return new DataSourceEditorEntry(
				DatasetParameterSource.class,
				DatasetDatasourceEditor.class,
				TextFactory.getText("Dataset") /* variable values taken from
												 * datasets */,
				DataSourceEditorEntry.Attribute.SIMPLE,
				DataSourceEditorEntry.Attribute.CONTEXTLESS);
	}

	public static DataSourceEditorEntry createUserStateEditorEntry() {
		return new DataSourceEditorEntry(
				UserStateSource.class,
				UserVariableDatasourceEditor.class,
				TextFactory.getText("User_variable"),
				DataSourceEditorEntry.Attribute.CONTEXTLESS);
	}

	/**
	 * The label is a fixed string, not a TextFactory key, so it is not translated.
	 */
	public static DataSourceEditorEntry createBearerTokenValueEditorEntry() {
		return new DataSourceEditorEntry(
				BearerTokenValueDataSource.class,
				BearerTokenValueDataSourceEditor.class,
				"Bearer Token",
				DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD);
	}

	/**
	 * The order of additions sets the order in which entries are returned by every factory built
	 * here.
	 */
	private static DataSourceEditorEntry[] createEditorEntries() {
		List<DataSourceEditorEntry> entries = new ArrayList<DataSourceEditorEntry>();
		entries.add(createUserStateEditorEntry());
		entries.add(createBearerTokenValueEditorEntry());
		entries.add(createDatasetEditorEntry());
		entries.add(createTextConstantEditorEntry());
		entries.add(new DataSourceEditorEntry(IConstantRegionReplacerDataSource.class,
				ReplacedTextDatasourceEditor.class,
				TextFactory
						.getText("Text_with_replaced_regions") /*
																 * text
																 * constants
																 * with regions
																 * replaced by
																 * other sources
																 */,
				DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD));
		entries.add(new DataSourceEditorEntry(ConcatenatingDataSource.class, ConcatenatingDatasourceEditor.class,
				TextFactory.getText("Concatenation") /*
												   * multiple datasources
												   */,
				DataSourceEditorEntry.Attribute.CONTEXTLESS));
		entries.add(new DataSourceEditorEntry(FileUploadDataSource.class, FileUploadDatasourceEditor.class,
				TextFactory.getText("File_upload"),
				DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD));
		entries.add(new DataSourceEditorEntry(FilePathDataSource.class, FilePathDatasourceEditor.class,
				TextFactory.getText("File_path"),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		entries.add(new DataSourceEditorEntry(TransformedDataSource.class, TransformDatasourceEditor.class,
				TextFactory.getText("Transform"),
				DataSourceEditorEntry.Attribute.CONTEXTLESS));
		entries.add(new DataSourceEditorEntry(CookieValueSource.class, CookieDatasourceEditor.class,
				TextFactory.getText("Cookie"),
				DataSourceEditorEntry.Attribute.HTTP));
		entries.add(new DataSourceEditorEntry(FormattedDateDataSource.class, FormattedDateDatasourceEditor.class,
				TextFactory.getText("date_time"),
				DataSourceEditorEntry.Attribute.CONTEXTLESS));
		// Each browser value is an enum constant, so each gets its own entry through forEnum,
		// which matches by identity and not by class.
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.TITLE, BrowserSourcesEditor.class,
				TextFactory.getText("BrowserSources.TITLE"),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.URL, BrowserSourcesEditor.class,
				TextFactory.getText("BrowserSources.URL"),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.PAGE_SOURCE, BrowserSourcesEditor.class,
				TextFactory.getText("BrowserSources.PAGE_SOURCE"),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.TEXT_ON_PAGE, BrowserSourcesEditor.class,
				TextFactory.getText("BrowserSources.TEXT_ON_PAGE"),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		// The label is the title part of the translated description template.
		entries.add(new DataSourceEditorEntry(ElementLocatorDataSource.class, ElementLocatorDatasourceEditor.class,
				TranslatableTemplate.getTitleString(TextFactory.getText("ElementLocatorDatasourceEditor.description")),
				DataSourceEditorEntry.Attribute.REAL_BROWSER));
		if (SystemProperties.getInstance().isScriptingEnabled()) {
			entries.add(new DataSourceEditorEntry(ScriptedSource.class, ScriptedDatasourceEditor.class,
					TextFactory.getText("Script"),
					DataSourceEditorEntry.Attribute.CONTEXTLESS));
		}
		return entries.toArray(new DataSourceEditorEntry[entries.size()]);
	}

	/**
	 * Duplicate attributes collapse in the set. With no attributes, no entry can match, so the
	 * factory yields an empty array.
	 */
	public static Factory byAttributes(DataSourceEditorEntry.Attribute... attributes) {
		Set<Attribute> as = new HashSet<Attribute>();
		for (Attribute attr : attributes) {
			as.add(attr);
		}
		return byAttributes(as);
	}
	
	/**
	 * The factory keeps a reference to the given set, so later changes to it affect later
	 * createEntries calls.
	 */
	public static Factory byAttributes(final Set<Attribute> attributes) {
		return new Factory() {
			@Override
			public DataSourceEditorEntry[] createEntries() {
				ArrayList<DataSourceEditorEntry> result = new ArrayList<DataSourceEditorEntry>();
				// Each call builds new entries. For example, byAttributes(SIMPLE) yields only the
				// text constant and dataset entries, and byAttributes(HTTP) only the cookie entry.
				for (DataSourceEditorEntry entry : DataSourceEditorEntries.createEditorEntries()) {
					Set<Attribute> intersection = new HashSet<Attribute>(attributes);
					intersection.retainAll(entry.getAttributes());
					if (intersection.size() > 0)
						result.add(entry);
				}
				return result.toArray(new DataSourceEditorEntry[0]);
			};
		};
	}
}
