/*
 * Opens a resizable dialog holding a DatasourceSelectionEditor that starts from the given source.
 * The editor exists only after createDialogArea, so okPressed depends on the dialog having been
 * opened. OK reads the editor's source and, unless setNullSourceOk(true) was called, refuses to
 * close on null and shows an error box instead. After Cancel, getDataSource still returns the
 * starting source.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog editing one datasource, compound sources included, with the editors of the given
 * initialization context.
 */
public class DatasourceEditDialog extends TrayDialog {

	/**
	 * @param source the source to start from, may be null
	 */
	public DatasourceEditDialog(Shell shell, DatasourceEditorInitializationContext context, DataSource source) {
		super(shell);
		setShellStyle(getShellStyle() | org.eclipse.swt.SWT.RESIZE);
		_context = context;
		_source = source;
	}

	/**
	 * Whether OK may close the dialog while no source is set; by default it may not.
	 */
	public void setNullSourceOk(boolean ok) {
		_null_source_ok = ok;
	}

	/**
	 * Returns the edited source; after OK it is the one the user confirmed.
	 */
	public DataSource getDataSource() {
		return _source;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(TextFactory.getText("Datasource"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		_editor = new DatasourceSelectionEditor(_context, area);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Preferred size of the editor in pixels; FILL_BOTH still lets it grow with the resizable
		// shell.
		data.widthHint = 600;
		data.heightHint = 400;
		_editor.getControl().setLayoutData(data);
		_editor.setSource(new DatasourceSelectionContext(_source));
		return area;
	}

	@Override
	protected void okPressed() {
		DataSource source = _editor.getSource();
		if (source == null && !_null_source_ok) {
			MessageDialog.openError(getShell(), TextFactory.getText("Datasource"), TextFactory.getText("Invalid"));
			return;
		}
		// Only a confirmed source is stored, so after an error box or Cancel the previous value
		// survives.
		_source = source;
		super.okPressed();
	}

	private final DatasourceEditorInitializationContext _context;
	private DataSource _source;
	private boolean _null_source_ok = false;
	private DatasourceSelectionEditor _editor;
}
