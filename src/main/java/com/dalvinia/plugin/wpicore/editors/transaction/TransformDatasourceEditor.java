package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLDecoder;
import com.webperfcenter.util.URLEncoder;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.HexEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * An editor for a transformed datasource.
 * <p>
 * This is similar to a selectable datasource editor specialized for selecting
 * the source of a transformed datasource.
 */
public class TransformDatasourceEditor extends DatasourceEditor
{
	/*
	 * UI members
	 */
	private Composite _body;
	/**
	 * Item indices match indices in _transforms; addTransform appends to both.
	 */
	private Combo _chooser;

	/*
	 * Incoming selection context, for which the self transform is set up
	 */
	DatasourceEditorSelectionContext _self_selection;

	/*
	 * Whether to instruct our selection context to convert the passed-in source
	 * to ours
	 * 
	 * Note that the base editor might change the type of the new source, so we
	 * have to record whether the given source was a transformed datasource or
	 * not when setSource is called.
	 */
	boolean _convert_selection;

	/*
	 * latest value of the base datasource
	 */
	DataSource _base_value;

	/**
	 * Create a new editor.
	 * 
	 * @param init
	 *            context
	 * @param parent
	 *            UI parent composite
	 */
	public TransformDatasourceEditor(DatasourceEditorInitializationContext init,
			Composite parent)
	{
		super(init, parent);

		_body = new Composite(parent, SWT.NONE);
		_body.setLayoutData(BorderLayout.CENTER);
		_body.setLayout(new GridLayout(2, false));

		Label l = new Label(_body, SWT.NONE);
		l.setText(TextFactory.getText("TransformDatasourceEditor.Transform_type")); //$NON-NLS-1$

		_chooser = new Combo(_body, SWT.DROP_DOWN | SWT.READ_ONLY);
		// In read-only mode the chooser is disabled and gets no listener.
		_chooser.setEnabled(!init._read_only);

		addDefaultTransforms();

		if (!init._read_only)
		{
			_chooser.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					adaptAndRefreshSelection();
					fireChangeEvent();
				}
			});
		}

		// only create an editor here if we're not working in a tree viewer
		if (_init_context._tree_viewer == null)
		{
			createBaseEditor();
		}
	}

	/**
	 * Create the editor for the base datasource.
	 */
	private void createBaseEditor()
	{
		Group grp = new Group(_body, SWT.NONE);
		grp.setText(TextFactory.getText("TransformDatasourceEditor.Transformed_Source")); //$NON-NLS-1$

		grp.setLayout(new FillLayout());
		_base_editor = new SelectableDatasourceEditor(_init_context, grp);

		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// add listener for changes and fire our own if there's a change
		if (!_init_context._read_only)
		{
			_base_editor.addDatasourceEditListener(new DatasourceEditListener()
			{
				@Override
				public void datasourceChanged(DataSource new_source)
				{
					_base_value = new_source;
					// A source chosen in the base editor is used as is, so the inverse conversion
					// is no longer applied in refreshBase.
					_convert_selection = false;
					fireChangeEvent();
				}
			});
		}
	}

	private void addDefaultTransforms()
	{
		// The order sets the item indices. Index 0, the first global URL encoder, is the default
		// that setSource selects for a source that is not transformed.
		addTransforms(URLEncoder.getGlobalEncoders());
		addTransform(URLDecoder.INSTANCE);
		addTransform(ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		addTransform(ConversionOfBaseEncoder.BASE64URL.getEncodingTransform());
		addTransform(JavascriptEncodingTransform.ENCODE);
		addTransform(JavascriptEncodingTransform.DECODE);

		addTransforms(HexEncoder.values());

		addTransforms(DigestTransform.availableDigests());
		addTransform(ByteLengthTransform.INSTANCE);
	}

	private void addTransforms(Collection<? extends Transform> transforms)
	{
		for (Transform transform : transforms)
		{
			addTransform(transform);
		}
	}

	private void addTransforms(Transform... transforms)
	{
		for (Transform transform : transforms)
		{
			addTransform(transform);
		}
	}

	private void addTransform(Transform transform)
	{
		_transforms.add(transform);
		_chooser.add(transform.getName());
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		_self_selection = context;

		// The context must be non-null because it is dereferenced here.
		DataSource source = context.getSource();

		if (source instanceof TransformedDataSource)
		{
			TransformedDataSource tds = (TransformedDataSource) source;

			_base_value = tds.getTransformedSource();
			_convert_selection = false;

			Transform transform = tds.getTransformation();
			// Matched by equals. A transform not in the list is appended, and the size taken
			// before appending is its new index.
			int match = _transforms.indexOf(transform);

			if (match < 0)
			{
				match = _transforms.size();
				addTransform(transform);
			}

			_chooser.select(match);
			refreshBase(transform);
		}
		else
		{
			_base_value = source;
			// A source that is not transformed becomes the base value, and refreshBase may show it
			// converted through the inverse of the chosen transform.
			_convert_selection = true;

			_chooser.select(0);
			adaptAndRefreshSelection();
		}
	}

	/**
	 * Called when the selection is changed or a new source is set.
	 */
	void adaptAndRefreshSelection()
	{
		if (_self_selection == null)
		{
			return;
		}

		int index = _chooser.getSelectionIndex();

		if (index < 0)
		{
			return;
		}

		Transform transform = _transforms.get(index);

		// if the transform is adaptable, try adapting it
		if (transform instanceof AdaptableTransform)
		{
			try
			{
				// Adaptation is driven by the base value bytes of the incoming selection; null
				// skips it.
				ByteBuffer base_bytes = _self_selection.getBaseValue();

				if (base_bytes != null)
				{
					Transform adapted = ((AdaptableTransform) transform)
							.adaptToOutput(base_bytes);

					// Only an adapted transform not yet in the list is added and selected. An
					// adapted transform already in the list leaves the unadapted one in use.
					if (adapted != transform && !_transforms.contains(adapted))
					{
						index = _transforms.size();
						addTransform(adapted);
						_chooser.select(index);
						transform = adapted;
					}
				}
			}
			catch (TransformationException ex)
			{
				// keep the unadapted transform
			}
		}

		// refresh its selection context
		refreshBase(transform);
	}

	private void refreshBase(Transform transform)
	{
		// Within a tree viewer there is no base editor until getSource creates one.
		if (_base_editor == null)
		{
			return;
		}

		DatasourceEditorSelectionContext selection = new DatasourceSelectionContext(
				_self_selection, _base_value);

		// apply the inverse of the current transform if it is invertable
		if (_convert_selection && transform instanceof InvertableTransform)
		{
			// Wrapping in ConversionSelectionContext makes the base editor see the base value
			// passed through the inverse transform.
			selection = new ConversionSelectionContext(new DatasourceSelectionContext(
					selection, (DataSource) new TransformedDataSource(
							DataSourceInitializer.createUserInitiatedContext(), _base_value,
							transform)), _base_value, (InvertableTransform) transform);
		}

		_base_editor.setSource(selection);
	}

	static class ConversionSelectionContext extends DatasourceSelectionContext
	{
		private final Transform _inversion;

		public ConversionSelectionContext(DatasourceSelectionContext context,
				DataSource source, InvertableTransform transform)
		{
			super(context, source);

			// The inverse is computed once, when the context is built.
			_inversion = transform.invert();
		}

		@Override
		public ByteBuffer getBaseValue()
		{
			ByteBuffer value = super.getBaseValue();

			if (value != null)
			{
				try
				{
					// pass in a read-only view so the inverse transform
					// cannot modify the original buffer
					ByteBuffer inverted = _inversion.transform(value
							.asReadOnlyBuffer());

					// The inverted buffer replaces the value only when it differs. When the
					// inverse throws, the value is returned untouched.
					if (!value.equals(inverted))
					{
						value = inverted;
					}
				}
				catch (TransformationException ex)
				{
					// just let it keep the untransformed value
				}
			}

			return value;
		}
	}

	@Override
	public DataSource getSource()
	{
		int index = _chooser.getSelectionIndex();

		if (index < 0)
		{
			return null;
		}

		// With no base value there is nothing to transform. The base editor is created on demand,
		// and _body is laid out again so it appears.
		if (_base_value == null)
		{
			// without a base editor, create one so a base source can be chosen
			if (_base_editor == null)
			{
				createBaseEditor();
				_body.layout();
			}

			return null;
		}

		// Each call builds a new TransformedDataSource from the current base value and the
		// selected transform.
		return new TransformedDataSource(
				DataSourceInitializer.createUserInitiatedContext(), _base_value,
				_transforms.get(index));
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	private SelectableDatasourceEditor _base_editor = null;

	/**
	 * Field initializers run before the constructor body, so addDefaultTransforms finds this list
	 * ready. It grows when adapted or unknown transforms are appended.
	 */
	private final List<Transform> _transforms = new ArrayList<Transform>(20);
}
