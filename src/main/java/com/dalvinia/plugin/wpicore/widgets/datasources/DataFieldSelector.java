/*
 * Lays the options out as a two-column grid of radio button plus control, keeps only the selected
 * option's control enabled, and reports changes through the DataFieldListener object obtained from
 * a MethodDispatcher. createControl must run once before setDefaultSelection or any getter, since
 * those read the options' widgets. The first option starts out selected, and getSelectedField
 * delegates to whichever option's button is selected.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataFieldSelector
{
	
	/**
	 * Array order decides which option starts selected and which option gets the first chance at a
	 * default source.
	 */
	final DataFieldOption[] _options;

	public DataFieldSelector(DataFieldOption... options)
	{
		// At least one option is required because createdOption selects _options[0].
		if (options.length < 1)
			throw new IllegalArgumentException();

		_options = options;
	}

	public void addListener(DataFieldListener dfl)
	{
		_listener_target.addTarget(dfl);
	}

	public void removeListener(DataFieldListener dfl)
	{
		_listener_target.removeTarget(dfl);
	}

	public void setDefaultSelection(VUStateDataSource source)
	{
		// Options are asked in order until one accepts. Each option that declines has its button
		// cleared, so if none accepts, every button ends up unselected. Options after the
		// accepting one are not asked and keep their current state.
		for (DataFieldOption dfo : _options)
		{
			if (dfo.suggestDefaultSelection(source))
				break;
		}

		for (DataFieldOption dfo : _options)
		{
			// Brings the enabled state of each control in line with the selection, because
			// programmatic setSelection fires no selection event that would do it.
			if (dfo._selection_control != null)
				dfo._selection_control.setEnabled(dfo.isSelected());
		}


	}

	public void createControl(Composite parent)
	{
		parent.setLayout(new GridLayout(2, false));

		for (DataFieldOption dfo : _options)
		{
			dfo.createControls(this,parent);
			createdOption(dfo);
		}
	}

	public void createControl(Composite parent,FormToolkit toolkit)
	{
		parent.setLayout(new GridLayout(2, false));

		for (DataFieldOption dfo : _options)
		{
			dfo.createControls(this, parent,toolkit);
			createdOption(dfo);
		}

	}

	/**
	 * Returns the first option whose button is selected, or null, for example after
	 * setDefaultSelection matched no option.
	 */
	public DataFieldOption getSelectedOption()
	{
		for (DataFieldOption dfo : _options)
		{
			if (dfo.isSelected())
				return dfo;
		}
		return null;
	}

	public VUStateDataSource getSelectedField()
	{
		DataFieldOption dfo = getSelectedOption();
		if (dfo == null)
			return null;

		return dfo.getSelection();
	}

	public boolean appearsValid()
	{
		DataFieldOption opt = getSelectedOption();

		return opt != null && opt.appearsValid();
	}


	private void createdOption(DataFieldOption opt)
	{
		// This is an identity comparison, so only the object at index 0 starts selected and
		// enabled.
		boolean isfirst = opt == _options[0];

		opt._radio_button.setSelection(isfirst);
		opt._selection_control.setEnabled(isfirst);

		opt._radio_button.addSelectionListener(_enabler);
	}

	void notifyListeners()
	{
		_listeners.fieldSelectionChanged(this);

	}

	private final MethodDispatcher _listener_target = new MethodDispatcher(DataFieldListener.class);
	private final DataFieldListener _listeners = (DataFieldListener) MethodDispatcher.getImplementation(_listener_target);

	
	/**
	 * Shared by all radio buttons. SWT sends Selection to both the button losing and the button
	 * gaining selection, so one click can notify listeners twice.
	 */
	private final SelectionListener _enabler = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent evt)
		{
			for (DataFieldOption dfo : _options)
			{
				dfo._selection_control.setEnabled(dfo.isSelected());
			}
			
			notifyListeners();

		}
	};




}
