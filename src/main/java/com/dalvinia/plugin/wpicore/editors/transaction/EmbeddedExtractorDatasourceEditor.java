/*
 * Builds an SWT editor for data sources that pull values from an HTTP response through an embedded
 * extractor. The constructor wraps an ExtractorEditPane in its own composite and turns the pane's
 * problem callbacks into a validity message plus a change event. setSource loads the pane from a
 * selected EmbeddedExtractorDataSource, and getSource rebuilds one from the pane's extractor and a
 * target source chosen by a DataSourceRule. The nested entry builds these editors and accepts a
 * selection only when every source matches its own rule.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.plugin.wpicore.view.actors.ExtractorEditPane;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EmbeddedExtractorDatasourceEditor extends DatasourceEditor
{
	public EmbeddedExtractorDatasourceEditor(final DatasourceEditorInitializationContext context,
	    final HttpTransaction originating_transaction,
	    final ExtractorEditPane.ExtractorSpecialization specialization,
	    final DataSourceRule source_rule,
	    final Composite parent)
	{
		super(context, parent);

		// Rejecting a null rule here stops getSource from failing later, once the editor is in
		// use.
		if(source_rule == null)
		{
			throw new NullPointerException("source_rule");
		}
		_datasource_rule = source_rule;

		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, true));

		// The context's test case must be an HTTPTestCase, or this cast throws.
		_editor = new ExtractorEditPane(_body, originating_transaction, (HTTPTestCase)context._testcase, context._repository);
		_editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		_editor.setExtractorSpecialization(specialization);

		_editor.setProblemListener(new ExtractorEditPane.ProblemListener()
		{
			@Override
			public void setProblem(final String problem, final boolean config_ok)
			{
				String use_problem = problem;
				// A missing message with a bad configuration still counts as invalid, so a generic
				// text is put in its place; null is kept only for a valid state.
				if(use_problem == null && !config_ok)
				{
					use_problem = TextFactory.getText("EmbeddedExtractorDatasourceEditor.extractor_is_not_valid");
				}
				_validity = use_problem;
				fireChangeEvent();
			}
			@Override
			public void clearProblem()
			{
				_validity = null;
				fireChangeEvent();
			}
		});
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	@Override
	public void setSource(final DatasourceEditorSelectionContext context)
	{
		// Any other source, null included, takes the else branch and clears the pane.
		final DataSource source = context.getSource();
		if(source instanceof EmbeddedExtractorDataSource)
		{
			_editor.setExtractor((EditableHttpExtractor)((EmbeddedExtractorDataSource)context.getSource()).getExtractor());
		}
		else
		{
			_editor.setExtractor(null);
		}
	}

	@Override
	public DataSource getSource()
	{
		// The pane gives null when it cannot build an extractor, and the editor then yields no
		// source.
		final EditableHttpExtractor extractor = _editor.createActor();
		if(extractor == null)
		{
			return null;
		}

		// The extractor's user variable names go to the rule as an array. For example, with names
		// a and b the single-value rule ignores both and still returns a UserStateSource for
		// "*value". Each call builds a new user-initiated context.
		return new EmbeddedExtractorDataSource(DataSourceInitializer.createUserInitiatedContext() , extractor, _datasource_rule.fromVariableNames(extractor.getUserVariableNames().toArray(new String[0])));
	}

	@Override
	public String isValid()
	{
		return _validity;
	}

	/**
	 * Maps an extractor's variable names to the data source its values are written to.
	 */
	public static interface DataSourceRule
	{
		public DataSource fromVariableNames(final String[] variables);
	}

	public static interface EnabledRule
	{
		public boolean isEnabled();
	}

	public static final class EmbeddedExtractorDatasourceEditorEntry extends DataSourceEditorEntry
	{
		private final HttpTransaction _originating_transaction;
		private final ExtractorEditPane.ExtractorSpecialization _specialization;
		private final DataSourceRule _source_rule;
		private EnabledRule _enabled_rule;

		private EmbeddedExtractorDatasourceEditorEntry(final HttpTransaction originating_transaction,
				final ExtractorEditPane.ExtractorSpecialization specialization,
				final DataSourceRule source_rule,
				final String name,
				EnabledRule enabled_rule)
		{
			super(EmbeddedExtractorDataSource.class, EmbeddedExtractorDatasourceEditor.class, TextFactory.getText(name));
			_originating_transaction = originating_transaction;
			_specialization = specialization;
			_source_rule = source_rule;
			_enabled_rule = enabled_rule;
		}

		@Override
		public DatasourceEditor constructEditor(final DatasourceEditorInitializationContext initcontext, final Composite parent)
			throws Exception
		{
			return new EmbeddedExtractorDatasourceEditor(initcontext, _originating_transaction, _specialization, _source_rule, parent);

		}

		@Override
		public boolean canEdit(final DatasourceEditorSelectionContext selection)
		{
			if(!super.canEdit(selection))
			{
				return false;
			}

			// An empty selection skips the loop and is accepted whenever the base check passes.
			for(final DataSource ds : selection.getSources())
			{
				if(!(ds instanceof EmbeddedExtractorDataSource))
				{
					return false;
				}

				final EmbeddedExtractorDataSource eeds = (EmbeddedExtractorDataSource)ds;

				// The selected source must equal the one this entry's rule would derive, so
				// entries that share the data source class but have different rules each claim
				// only their own sources.
				if(!_source_rule.fromVariableNames(eeds.getExtractor().getUserVariableNames().toArray(new String[0])).equals(eeds.getSource()))
				{
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean isEnabled()
		{
			// Whether the entry is offered is left wholly to the rule given at creation.
			return _enabled_rule.isEnabled();
		}
	}

	public static EmbeddedExtractorDatasourceEditorEntry createDataSourceEditorEntry(final HttpTransaction originating_transaction,
			final ExtractorEditPane.ExtractorSpecialization specialization,
			final DataSourceRule source_rule,
			final String name, final EnabledRule enabled_rule)
	{
		return new EmbeddedExtractorDatasourceEditorEntry(originating_transaction, specialization, source_rule, name, enabled_rule);
	}

	public static EmbeddedExtractorDatasourceEditorEntry createSingleValueExtractorDataSourceEditorEntry(final HttpTransaction originating_transaction,
																							EnabledRule enabled_rule)
	{
		// The "*value" name in the specialization matches the variable written by
		// SINGLE_VALUE_DATA_SOURCE, and the name string is a text key resolved in the entry
		// constructor.
		return createDataSourceEditorEntry(originating_transaction, ExtractorEditPane.singleValueSpecialization("*value"), SINGLE_VALUE_DATA_SOURCE, "Extract_from_Response_Content", enabled_rule);
	}

	private static final EmbeddedExtractorDatasourceEditor.DataSourceRule SINGLE_VALUE_DATA_SOURCE = new EmbeddedExtractorDatasourceEditor.DataSourceRule()
	{
		@Override
		public DataSource fromVariableNames(final String[] variables)
		{
			// Every call returns a new source for "*value", so canEdit depends on DataSource
			// equality, not identity.
			return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), "*value");
		}
	};

	private final Composite _body;
	private final ExtractorEditPane _editor;
	private final DataSourceRule _datasource_rule;
	/**
	 * Null while the pane reports no problem, otherwise the message that isValid returns.
	 */
	private String _validity;
	ArrayList<DataSource> _sources = new ArrayList<DataSource>();
}
