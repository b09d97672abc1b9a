/*
 * Builds one choice of the add-engine dialog: a radio button inside its own context-help
 * container, spanning the parent's width through FormData. Because each button has a different
 * parent, SWT doesn't group them. Instead, a selection listener clears the buttons of the other
 * panes under the same parent, found through the KEY data each container carries. Subclasses add
 * their own controls, follow the choice in updateSelectedState, and do the work in
 * beginEngineConnection.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import com.dalvinia.jface.ContextHelpContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A pane of the {@link AddEngineDialog2}: a radio button (with context help) naming one kind of
 * engine, followed by the controls of that kind. The panes of one dialog behave as one radio group.
 */
public abstract class AddEngineSelection
{
	protected AddEngineSelection(Composite parent, String label, String help_context_id)
	{
		_container = new ContextHelpContainer(parent, help_context_id, false);
		// Marks the container so that sibling panes can find this object among the parent's
		// children.
		_container.setData(KEY, this);
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		_container.setLayoutData(fd);
		_button = new Button(_container, SWT.RADIO);
		_button.setText(label);
		// the radio buttons sit in separate containers, so the group is kept here
		_button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Radio buttons also report being deselected; only the newly selected button
				// clears the others.
				if (!_button.getSelection())
					return;
				for (Control sibling : _container.getParent().getChildren())
				{
					Object other = sibling.getData(KEY);
					if (other instanceof AddEngineSelection && other != AddEngineSelection.this)
						((AddEngineSelection)other)._button.setSelection(false);
				}
			}
		});
	}

	public boolean isSelected()
	{
		return _button.getSelection();
	}

	public void setSelected(boolean selected)
	{
		// Setting the selection in code sends no selection event in SWT, so other panes are not
		// cleared here and listeners aren't told; only updateSelectedState runs.
		_button.setSelection(selected);
		updateSelectedState();
	}

	/** Follows the selected state, e.g. by enabling the pane's controls. */
	protected void updateSelectedState()
	{
	}

	/** Called when another pane is chosen: abandons whatever this pane started. */
	public void performCancel()
	{
	}

	/**
	 * Stacks the pane below the previous one; the left and right edges were already set in the
	 * constructor.
	 */
	public void setTopAttachment(FormAttachment top)
	{
		((FormData)_container.getLayoutData()).top = top;
	}

	/** The lowest control of the pane; the next pane is attached below it. */
	protected Control getBottomControl()
	{
		return _container;
	}

	public void addSelectionChangedListener(SelectionListener listener)
	{
		_button.addSelectionListener(listener);
	}

	/** OK was pressed with this pane chosen: adds the engine, then calls the dialog back. */
	protected abstract void beginEngineConnection(AddEngineDialog2 dialog);

	private static final String KEY = AddEngineSelection.class.getName();
	private final ContextHelpContainer _container;
	private final Button _button;
}
