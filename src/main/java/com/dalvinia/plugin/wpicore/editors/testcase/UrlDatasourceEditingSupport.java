/*
 * Editing support that tells the datasource editing base which fields a cell edits. For a URL
 * group these are all the group's URL fields; for a visible transaction, the single URL field of
 * its request.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Item;

/**
 * Edits where the URL of a transaction (or the URL parts of a URL group) comes from at replay.
 */
class UrlDatasourceEditingSupport extends AbstractDatasourceEditingSupport
{
	UrlDatasourceEditingSupport(ColumnViewer viewer, Item column, TestcaseEditorPane tceditor)
	{
		super(viewer, column, tceditor);
	}

	@Override
	protected Collection<? extends FieldFacade> getFields(Object element)
	{
		// Groups are checked before the element is resolved to a transaction, so a group never
		// reaches that lookup.
		if (element instanceof UrlGroup)
			return ((UrlGroup) element).getFields();
		HttpTransaction txn = RecordedUrlColumn.elementToVisibleTransaction(false, element);
		// Elements that are neither a group nor a visible transaction give null.
		if (txn == null)
			return null;
		// A new field facade is built on every call, wrapping just the transaction's URL field.
		return Collections.singleton(new HttpRequestFieldFacade(txn).getUrl());
	}
}
