/*
 * Prompts the user for HTTP credentials when the networking layer asks through the LISTENER
 * prompt. Each request is wrapped in a DialogContext, and a modal dialog is opened on the
 * workbench UI thread with syncExec, so the requesting thread waits until the user closes it. OK
 * stays disabled until the editor holds an identity that the context's scheme accepts, and
 * okPressed checks again before storing it. The stored identity, or null after a cancel, is what
 * the prompt returns.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractiveCredentialsPrompt;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.events.ExpansionLayoutAdapter;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class AuthenticationRequiredDialog extends WpiTitleAreaDialog {

	/**
	 * Immutable inputs for one prompt. A null scheme falls back to Basic validation, and an empty
	 * message becomes null, so no details section is built.
	 */
	private static class DialogContext {

		public final boolean					_rejected;
		public final FixedIdentity				_oldcredentials;
		public final HttpAuthenticationScheme	_validator;
		public final String						_message;

		public DialogContext(final boolean rejected, final FixedIdentity oldcredentials,
				final HttpAuthenticationScheme scheme, final String message) {

			_rejected = rejected;
			_oldcredentials = oldcredentials;
			_validator = (scheme == null) ? HttpAuthenticationScheme.Basic : scheme;
			_message = ("".equals(message)) ? null : message;
		}
	}

	public static final InteractiveCredentialsPrompt LISTENER = new InteractiveCredentialsPrompt() {

		// Returns null when no workbench is available; otherwise returns the display's thread,
		// which is where promptForCredentials runs the dialog.
		@Override
		public Thread getUiThread() {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) {
				return null;
			}

			return workbench.getDisplay().getThread();
		}

		@Override
		public FixedIdentity getCredentials(final HttpAuthenticationScheme scheme, final String message) {
			return promptForCredentials(new DialogContext(false, null, scheme, message));
		}

		// Same prompt as getCredentials but marked as rejected, so the dialog shows the rejection
		// label and is prefilled with the rejected identity minus its password.
		@Override
		public FixedIdentity replaceRejectedCredentials(final FixedIdentity rejected,
				final HttpAuthenticationScheme scheme, final String message) {

			return promptForCredentials(new DialogContext(true, rejected, scheme, message));
		}

		// The dialog runs inside syncExec, so its result is passed out through an AtomicReference
		// and read only after syncExec returns. A cancelled dialog leaves _identity unset, and the
		// method then returns null.
		private FixedIdentity promptForCredentials(final DialogContext context) {
			final AtomicReference<FixedIdentity> result = new AtomicReference<>();
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					final AuthenticationRequiredDialog dialog = new AuthenticationRequiredDialog(
							ActiveWindowShellProvider.INSTANCE.getShell(),
							context);

					dialog.setBlockOnOpen(true);
					dialog.open();

					result.set(dialog.getSelectedIdentity());
				}
			});

			return result.get();
		}
	};

	FixedIdentityEditor		_editor;
	final DialogContext		_context;
	private FixedIdentity	_identity;

	AuthenticationRequiredDialog(final Shell shell, final DialogContext context) {
		super(shell);
		Assert.isNotNull(context);
		_context = context;
	}

	@Override
	protected void setInitialButtonState() {
		// OK starts disabled; the modify listener enables it once the entered identity validates.
		setOkEnabled(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Control createDialogAreaControl(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new TableWrapLayout());

		if (_context._rejected) {
			final Label lbl = new Label(parent, SWT.NONE);
			lbl.setForeground(lbl.getDisplay().getSystemColor(SWT.COLOR_RED));
			lbl.setText(TextFactory.getText("AuthenticationRequiredDialog.rejected"));
			lbl.setLayoutData(new TableWrapData(TableWrapData.FILL));
		}

		_editor = new FixedIdentityEditor(parent, TextFactory.getText("Authentication_Credentials"));
		_editor.setIdentity(_context._oldcredentials);
		// Prefilled credentials lose their password, so the user must type it again before OK can
		// be enabled.
		if (_context._oldcredentials != null) {
			_editor.clearPassword();
		}

		_editor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				final FixedIdentity newid = _editor.getIdentity();
				setOkEnabled((null != newid) && _context._validator.validateIdentity(newid));
			}
		});

		// Default selection in the editor, such as Enter in a field, goes through okPressed, which
		// ignores it while the identity is missing or invalid.
		_editor.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				okPressed();
			}
		});

		_editor.getControl().setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));

		if (null != _context._message) {
			final Section section = new Section(parent, Section.TWISTIE | Section.EXPANDED);

			section.setText(TextFactory.getText("Details"));

			final Text svrblock = new Text(section, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
			svrblock.setText(_context._message);
			section.setClient(svrblock);

			section.addExpansionListener(new ExpansionLayoutAdapter(parent));
			section.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL_GRAB));
		}

		return parent;
	}

	/**
	 * Repeats the validation because this method is also reached through default selection, not
	 * only through the enabled OK button.
	 */
	@Override
	protected void okPressed() {
		final FixedIdentity identity = _editor.getIdentity();
		if ((null == identity) || !_context._validator.validateIdentity(identity)) {
			return;
		}

		_identity = identity;
		super.okPressed();
	}

	public FixedIdentity getSelectedIdentity() {
		return _identity;
	}
}
