/*
 * Lets the user turn the secure flag of a test case's HTTP transactions on or off in bulk. It
 * applies to every transaction, or only to those whose Host request header equals a typed host
 * name. The radio buttons built in createDialogAreaControl drive widgetSelected, which keeps the
 * host field and the OK button enabled to match the choices. okPressed copies the choices into
 * fields, then runs a TestCaseEnumerator with this dialog as its listener. transaction() reads
 * those fields on each callback and counts every flag it flips, and that count decides whether the
 * dialog closes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseEnumerationListener;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Of the enumeration callbacks only transaction() does any work; the test case, page and
 * completion callbacks are left empty.
 */
public class MassEditSSLDialog extends WpiTitleAreaDialog implements SelectionListener, HTTPTestCaseEnumerationListener
{
	public MassEditSSLDialog(Shell p_parentShell, HTTPTestCase p_testcase)
	{
		super(p_parentShell);
		_testcase = p_testcase;
	}

	@Override
	protected Control createDialogAreaControl(Composite p_parent)
	{
		Composite body = new Composite(p_parent, SWT.NONE);
		body.setLayout(new GridLayout(4, false));

		Button change_all = new Button(body, SWT.RADIO);
		change_all.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1));
		change_all.setText(TextFactory.getText("change_all_transactions"));
		change_all.addSelectionListener(this);
		// Change-all starts selected, so the host field below stays disabled until the other radio
		// is picked.
		change_all.setSelection(true);

		_change_some = new Button(body, SWT.RADIO);
		_change_some.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1));
		_change_some.setText(TextFactory.getText("change_only_transactions"));
		_change_some.addSelectionListener(this);

		new Spacer(body, 15, 10);

		_match_hostname_button = new ValidatedText(body, SWT.BORDER);
		_match_hostname_button.setPreferredWidth(30);
		_match_hostname_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));
		_match_hostname_button.setEnabled(false);

		Label prompt = new Label(body, SWT.NONE);
		prompt.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1));
		prompt.setText(TextFactory.getText("MassEditSSLDialog.prompt"));

		Composite proxify_buttons = new Composite(body, SWT.NONE);
		proxify_buttons.setLayout(new GridLayout(1, false));
		proxify_buttons.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1));
		_use_ssl_button = new Button(proxify_buttons, SWT.RADIO);
		_use_ssl_button.setText(TextFactory.getText("MassEditSSLDialog.use_ssl_message"));
		_use_ssl_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_use_ssl_button.addSelectionListener(this);

		_do_not_use_ssl_button = new Button(proxify_buttons, SWT.RADIO);
		_do_not_use_ssl_button.setText(TextFactory.getText("MassEditSSLDialog.do_not_use_ssl_message"));
		_do_not_use_ssl_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_do_not_use_ssl_button.addSelectionListener(this);

		return body;
	}

	@Override
	protected void setInitialButtonState()
	{
		super.setInitialButtonState();
		// Neither SSL radio starts selected, so OK stays off until the user picks one in
		// widgetSelected. That way _use_ssl_button.getSelection() in okPressed reflects an
		// explicit choice.
		setOkEnabled(false);
	}

	@Override
	protected void okPressed()
	{
		_use_ssl = _use_ssl_button.getSelection();
		// A null _match_hostname tells transaction() to skip the host check.
		if (_change_some.getSelection())
			_match_hostname = _match_hostname_button.getText();
		else
			_match_hostname = null;

		// The fields above must be set first, because transaction() reads them during the
		// enumeration.
		TestCaseEnumerator enumerator = new TestCaseEnumerator(_testcase, this);
		enumerator.enumerate();

		// When nothing changed, the dialog stays open after the warning, so the user can adjust
		// the criteria and press OK again.
		if (_transactions_changed == 0)
		{
			MessageDialog.openWarning(getShell(),
					TextFactory.getText("Warning"),
					TextFactory.getText("No_transactions_matched_the_criteria"));
			return;
		}

		MessageDialog.openInformation(getShell(),
				TextFactory.getText("Operation_complete"),
				TextFactory.getText("N_transactions_changed.",
						new Object[] { _transactions_changed }));

		super.okPressed();
	}

	/**
	 * Returns true if this action changed the testcase.
	 */
	public boolean isTestcaseModified()
	{
		// True only after an OK press flipped at least one transaction.
		return _transactions_changed > 0;
	}

	@Override
	public void testCase(HTTPTestCase p_testcase, int p_index) {}

	@Override
	public void webPage(WebPage p_page, int p_index) {}

	@Override
	public void transaction(HttpTransaction p_transaction, int p_index)
	{
		HeaderSet headers = p_transaction.getRequest().getHeaders();
		int host_index = headers.findHeaderByID(HeaderID.HOST);
		// A transaction without a Host header is skipped even in change-all mode.
		if (host_index < 0)
			return;

		if (_match_hostname != null)
		{
			String hostname = headers.getHeaderValue(host_index);
			// Exact, case-sensitive comparison with the whole header value.
			if (!hostname.equals(_match_hostname))
				return;
		}

		// Only transactions whose flag actually differs are changed and counted. With 10 matching
		// transactions, 4 already secure and _use_ssl true, the count grows by 6.
		if (p_transaction.isSecure() != _use_ssl)
		{
			p_transaction.setSecure(_use_ssl);
			_transactions_changed++;
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent p_evt) {}

	@Override
	public void widgetSelected(SelectionEvent p_evt)
	{
		// SWT sends a selection event to a radio both when it becomes selected and when it becomes
		// deselected. So picking change-all also lands here for _change_some, which disables the
		// host field again.
		if (p_evt.getSource() == _change_some)
			_match_hostname_button.setEnabled(_change_some.getSelection());
		else if (p_evt.getSource() == _use_ssl_button || p_evt.getSource() == _do_not_use_ssl_button)
			setOkEnabled(true);
	}

	@Override
	public void testCaseCompleted(HTTPTestCase p_testcase) {}

	@Override
	public void webPageCompleted(WebPage p_page) {}

	private HTTPTestCase _testcase;
	private Button _change_some;
	private ValidatedText _match_hostname_button;
	private Button _use_ssl_button;
	private Button _do_not_use_ssl_button;
	private boolean _use_ssl;
	private String _match_hostname;
	private int _transactions_changed = 0;
}
