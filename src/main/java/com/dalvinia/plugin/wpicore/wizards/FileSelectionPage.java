/*
 * A wizard page that adds a file-name row (label, text field and Browse button) below the page's
 * wrapping text, built with plain SWT or with a forms toolkit. The dialog style field doubles as
 * the read-only flag: SWT.OPEN means reading, SWT.SAVE means writing, and only a save-style page
 * warns when the chosen file already exists. Modify listeners on the name field are added or
 * removed as the warn-if-exists and complete-when-present options change, so these settings take
 * effect whether made before or after the controls exist. runFileOperation passes the current name
 * to a caller-supplied operation in the wizard container's progress runner and shows any failure
 * as the page error.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class FileSelectionPage extends PlainTextWizardPage {

	public FileSelectionPage(final String name, final FormToolkitCreator ftc) {
		super(name, ftc);
		// Pages start in save style, so the existence warning is available unless the caller
		// switches the page to read-only.
		setFileReadOnly(false);
	}

	public void setFileReadOnly(final boolean readonly) {
		if (readonly) {
			_dialog_style = SWT.OPEN;
		} else {
			_dialog_style = SWT.SAVE;
		}
	}

	public boolean isFileReadOnly() {
		// Tests the SAVE bit instead of comparing with OPEN, so any style without SAVE counts as
		// read-only.
		return (_dialog_style & SWT.SAVE) == 0;
	}

	public File runFileOperation(final FileProcessingOperation op) {
		String error_msg = null;
		final AtomicReference<File> result = new AtomicReference<File>();
		try {
			// The name is read here on the UI thread, because the forked runnable below must not
			// touch the text widget.
			final String filename = getFileName();
			// fork=true runs the operation outside the UI thread and cancelable=false offers no
			// cancel button; the call returns only when the runnable ends.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask(op.getTaskName(), IProgressMonitor.UNKNOWN);
					try {
						// InvocationTargetException and InterruptedException pass through
						// unchanged; any other exception is wrapped to fit the run signature.
						result.set(op.process(filename));
					} catch (final InvocationTargetException ite) {
						throw ite;
					} catch (final InterruptedException ie) {
						throw ie;
					} catch (final Exception e) {
						throw new InvocationTargetException(e);
					}
					monitor.done();
				}
			});
		} catch (final Exception e) {
			// String.valueOf turns a null message into the text "null", so the page shows an error
			// after every failure.
			error_msg = String.valueOf(op.getErrorMessage(e));
			result.set(null);
		}
		// On success error_msg is still null, which clears any error left by an earlier failed
		// run.
		setErrorMessage(error_msg);
		// The file produced by the operation, or null after any failure.
		return result.get();
	}

	@Override
	protected Control createPlainControl(Composite parent) {
		// The wrapping text and the file row share a new composite with a table wrap layout, so
		// the text can take the wrap data and height hint from createTextWrapData.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new TableWrapLayout());

		final Control toptxt = super.createPlainControl(parent);
		createTextWrapData(toptxt, _suggested_height);

		createFileEntrySection(parent);
		_file_entry_section.setLayoutData(new TableWrapData(
				TableWrapData.FILL_GRAB, 16));

		return parent;
	}

	protected void createFileEntrySection(final Composite parent) {
		_file_entry_section = new Composite(parent, SWT.NONE);
		_file_entry_section.setLayout(new GridLayout(3, false));

		final Label lbl = new Label(_file_entry_section, SWT.LEFT);
		lbl.setText(_file_name_label_text);
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_file_name_label = lbl;

		// The text control must exist before the listeners attach and before it is filled with the
		// initial name, so the Modify listeners can react to that first value.
		createFileNameControl(_file_entry_section);
		initFileNameListener();
		setSelectedFileName(_initial_name);
		_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Button browse = new Button(_file_entry_section, SWT.PUSH);
		browse.setText(TextFactory.getText("Browse..."));
		attachBrowseListener(browse);
		browse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	/**
	 * Subclasses may supply another control type; getFileName and setSelectedFileName read or
	 * write it only when it is a Text.
	 */
	protected void createFileNameControl(final Composite parent) {
		_file_name = new Text(parent, SWT.BORDER);
	}

	@Override
	protected Form createToolkitControl(final Composite parent) {
		final Form form = super.createToolkitControl(parent);
		final FormToolkit toolkit = _toolkit_creator.getToolkit();

		createFileEntrySection(form.getBody(), toolkit);
		_file_entry_section.setLayoutData(new TableWrapData(
				TableWrapData.FILL_GRAB, 16));

		return form;
	}

	/**
	 * The toolkit counterpart of the plain row builder, with the same three-column layout and the
	 * same order of listener setup and initial fill.
	 */
	protected void createFileEntrySection(final Composite parent,
			final FormToolkit toolkit) {
		_file_entry_section = toolkit.createComposite(parent);
		_file_entry_section.setLayout(new GridLayout(3, false));

		final Label lbl = toolkit.createLabel(_file_entry_section, _file_name_label_text);
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_file_name_label = lbl;

		createFileNameControl(_file_entry_section, toolkit);
		initFileNameListener();
		setSelectedFileName(_initial_name);

		_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Button browse = toolkit.createButton(_file_entry_section,
				TextFactory.getText("Browse..."), SWT.PUSH);
		attachBrowseListener(browse);
		browse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	protected void createFileNameControl(final Composite parent,
			final FormToolkit toolkit) {
		_file_name = toolkit.createText(parent, "", SWT.BORDER);
	}

	private void attachBrowseListener(final Button browse) {
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				final FileDialog dialog = new FileDialog(
						_file_name.getShell(), _dialog_style);
				// The dialog's own overwrite prompt is enabled only when the page itself would
				// warn about an existing file.
				dialog.setOverwrite(willWarnIfFileExists());
				dialog.setFileName(getFileName());
				dialog.setFilterExtensions(_browse_filter_extensions);
				String result = dialog.open();
				// A null result means the dialog was cancelled, so the field keeps its current
				// text.
				if (result == null)
					return;
				// The default extension is added only when the chosen path has no dot: for example
				// "report" with ".csv" becomes "report.csv", while "report.txt" is kept as is.
				if ((_def_file_extension != null) && (result.lastIndexOf('.') < 0))
					result = result + _def_file_extension;

				setSelectedFileName(result);
			}
		});
	}

	protected void initFileNameListener() {
		updateWarnIfFileExistsListener();
		updateCompleteWhenPresentListener();
	}

	/**
	 * Adds the listener at most once while the option is on and removes it when the option is
	 * turned off, so repeated calls never stack duplicate listeners.
	 */
	private void updateCompleteWhenPresentListener() {
		if (_complete_when_file_present) {
			if (_complete_when_file_present_listener == null) {
				_complete_when_file_present_listener = new Listener() {
					@Override
					public void handleEvent(final Event event) {
						updatePageComplete();
					}
				};
				addFileNameChangeListener(_complete_when_file_present_listener);
			}
		} else if (_complete_when_file_present_listener != null) {
			removeFileNameChangeListener(_complete_when_file_present_listener);
			_complete_when_file_present_listener = null;
		}		
	}

	private void updateWarnIfFileExistsListener() {
		if (willWarnIfFileExists()) {
			if (_file_exists_warning_listener == null) {
				_file_exists_warning_listener = new Listener() {
					@Override
					public void handleEvent(final Event event) {
						checkWarningForSelection();
					}
				};

				addFileNameChangeListener(_file_exists_warning_listener);
			}
		} else if (_file_exists_warning_listener != null) {
			removeFileNameChangeListener(_file_exists_warning_listener);
			_file_exists_warning_listener = null;
		}
	}	

	protected void addFileNameChangeListener(final Listener listener) {
		_file_name.addListener(SWT.Modify, listener);
	}

	protected void removeFileNameChangeListener(final Listener listener) {
		_file_name.removeListener(SWT.Modify, listener);
	}	

	/**
	 * Example: with home "/home/u" and name "out.xml" the result is "/home/u/out.xml"; no
	 * separator is added when home already ends with one, and an unset user.home leaves the bare
	 * name.
	 */
	public void suggestFileNameInUserHome(String name) {
		final String home = System.getProperty("user.home");
		if (home != null) {
			final StringBuilder builder = new StringBuilder(home.length() + name.length() + 1);
			builder.append(home);
			if (!home.endsWith(File.separator)) {
				builder.append(File.separatorChar);
			}
			builder.append(name);
			name = builder.toString();
		}
		setFileName(name);
	}

	/**
	 * The name is also stored as the initial name, which getFileName returns before the text
	 * control exists and which the row builder uses to fill the field.
	 */
	public void setFileName(final String filename) {
		if (filename == null) {
			throw new NullPointerException();
		} else {
			_initial_name = filename;
			setSelectedFileName(filename);
		}
	}

	protected void setSelectedFileName(final String filename) {
		if (_file_name instanceof Text) {
			((Text)_file_name).setText(filename);
		}
	}

	/**
	 * Before the control exists, or when it is not a Text, this returns the last name given to
	 * setFileName.
	 */
	public String getFileName() {
		String name = _initial_name;
		if (_file_name instanceof Text) {
			name = ((Text)_file_name).getText();
		}
		return name;
	}

	public void restoreDefaultMessage() {
		super.setMessage(_default_message, IMessageProvider.NONE);
	}

	protected SimpleMessageProvider getWarningForSelection(final File selection) {
		SimpleMessageProvider provider = null;
		if (selection.exists()) {
			provider = new SimpleMessageProvider(
					TextFactory.getText("FileSelectionPage.exists_warning"),
					IMessageProvider.WARNING);
		}
		return provider;
	}

	public boolean checkWarningForSelection() {
		// A relative name is resolved against the process working directory when the file's
		// existence is checked.
		final SimpleMessageProvider smp = getWarningForSelection(new File(getFileName()));
		if (smp != null) {
			setMessage(smp.getMessage(), smp.getMessageType());
		} else {
			restoreDefaultMessage();  // Restore the default message
		}
		return smp != null;  // Will be null when no warning
	}

	/**
	 * Any message of type NONE becomes the new default, which restoreDefaultMessage brings back
	 * once a warning no longer applies.
	 */
	@Override
	public void setMessage(final String msg, final int type) {
		super.setMessage(msg, type);
		if (type == IMessageProvider.NONE) {  // If the msg type is NONE, it must be the default
			_default_message = msg;
		}
	}

	/**
	 * Compares the whole style with SAVE, so this is true only for a page in save style that has
	 * the flag set.
	 */
	public boolean willWarnIfFileExists() {
		// It only makes sense to warn if it's a 'save' dialog
		return _warn_if_file_exists && (_dialog_style == SWT.SAVE);
	}

	public void setWarnIfFileExists(final boolean warn) {
		_warn_if_file_exists = warn;

		// Before the controls exist only the flag is stored; initFileNameListener applies it when
		// the row is built.
		if (_file_name != null) {
			updateWarnIfFileExistsListener();
		}

	}

	public void setDefaultFileExtension(final String dflt) {
		// The browse extension filter is a wildcard at the beginning. "*.ext"
		String[] filters = null;
		if (dflt != null) {
			// Example: ".csv" gives the browse filter "*.csv"; a null argument clears both the
			// default extension and the filters.
			filters = new String[] {'*' + dflt};
		}
		setFileExtensions(dflt, filters);
	}

	/**
	 * Specifies both the default save file extension and the file extensions
	 * to show in the browse dialog.  See FileDialog.setFilterExtensions
	 * for more details.
	 * @see FileDialog#setFilterExtensions(String[])
	 * @param dflt Default file extension or null for no default
	 * @param browse_filters Filter extensions for the browse dialog
	 */
	public void setFileExtensions(final String dflt,
			final String... browse_filters) {
		_def_file_extension = dflt;
		_browse_filter_extensions = browse_filters;
	}

	protected boolean inspectPageComplete() {
		// Complete when the option is off or the name is non-empty; a name made only of spaces
		// still counts as present.
		return (!_complete_when_file_present) || (!"".equals(getFileName()));
	}

	public void setPageCompleteWhenFileSelected(final boolean complete) {
		_complete_when_file_present = complete;
		// Completeness is recomputed at once, even before the controls exist.
		updatePageComplete();
		
		if (_file_name != null) {  // Already gui'ed.  Change listener settings
			updateCompleteWhenPresentListener();			
		}
	}

	public void setFileNameLabel(final String filename) {
		Assert.isNotNull(filename);
		_file_name_label_text = filename;
		// The label may not exist yet; the stored text is what the row builder later puts on it.
		if (_file_name_label != null) {
			_file_name_label.setText(filename);
		}
	}

	void updatePageComplete() {
		setPageComplete(inspectPageComplete());
	}

	protected Control _file_name = null;
	String _initial_name = ""; //$NON-NLS-1$
	/**
	 * Set to SWT.OPEN or SWT.SAVE by setFileReadOnly, which the constructor calls.
	 */
	int _dialog_style;
	boolean _warn_if_file_exists = false;
	boolean _complete_when_file_present = false;
	String _def_file_extension = null;
	String[] _browse_filter_extensions = null;
	private String _default_message = null;
	private Label _file_name_label;
	private String _file_name_label_text = TextFactory.getText("File");
	protected Composite _file_entry_section = null;
	private Listener _file_exists_warning_listener = null;  // Keep track in case we have to turn it off
	private Listener _complete_when_file_present_listener = null;  // Keep track in case we have to turn it off
}
