/*
 * A dialog with a single spinner for a PageRefreshProcessor's maximum wait. The spinner starts
 * with the edited processor's getMaxWaitSeconds, or with DEFAULT_MAX_WAIT when creating a new one.
 * createActor reads the spinner's value when the dialog finishes.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.PageRefreshProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Creates or edits a {@link PageRefreshProcessor}: the longest time a virtual user stays on a page
 * that asks to be refreshed. Made through {@link ReflectiveCreationOption}.
 */
public class PageRefreshProcessorCreationDialog extends ActorCreationDialog<TransactionProcessor>
{
	public PageRefreshProcessorCreationDialog(Shell shell, HttpTransaction txn, Repository repo)
	{
		// Leaving out the processor means the spinner starts at DEFAULT_MAX_WAIT.
		this(shell, txn, repo, null);
	}

	public PageRefreshProcessorCreationDialog(Shell shell, HttpTransaction txn, Repository repo, PageRefreshProcessor processor)
	{
		super(shell, repo);
		_initial = processor;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		setTitle(TextFactory.getText("PageRefreshProcessorCreationDialog.title"));
		setMessage(TextFactory.getText("PageRefreshProcessorCreationDialog.message"));
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		new Label(body, SWT.NONE).setText(TextFactory.getText("PageRefreshProcessorCreationDialog.max_wait"));
		_max_wait = new Spinner(body, SWT.BORDER);
		// The arguments are the start value, minimum 0, maximum 3600, no decimal digits, a step of
		// 1 and a page step of 10. For a new processor the spinner shows 60.
		_max_wait.setValues(_initial == null ? DEFAULT_MAX_WAIT : _initial.getMaxWaitSeconds(), 0, 3600, 0, 1, 10);
		return body;
	}

	@Override
	protected TransactionProcessor createActor()
	{
		// This reads whatever value the spinner holds, which is always between 0 and 3600.
		return new PageRefreshProcessor(_max_wait.getSelection());
	}

	private static final int DEFAULT_MAX_WAIT = 60;
	private final PageRefreshProcessor _initial;
	private Spinner _max_wait;
}
