/*
 * Menu action that writes the request or the response of the selected transaction to a text file.
 * The constructor's flag picks the message, the label and the icon, then evaluates an empty
 * selection so the action starts disabled. updateSelection enables the action only for a
 * transaction selection whose chosen message exists. run asks for a file name, writes the start
 * line, headers and body while a busy cursor is shown, and reports success or failure in a dialog.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ExportTransactionAction
extends BaseSelectionListenerAction
{
	public ExportTransactionAction(boolean request, IShellProvider sheller)
	{
		super(TextFactory.getText(request ? "Request..." : "Response..."));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(request ? "export-request.gif"
				: "export-response.gif"));
		_request = request;
		_shell_provider = sheller;
		// Runs updateSelection with nothing selected, which returns false, so the action stays
		// disabled until a transaction is selected.
		selectionChanged(StructuredSelection.EMPTY);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void run()
	{
		// The cast relies on updateSelection having enabled the action only for an
		// iTransactionSelection.
		final iTransactionSelection selection = (iTransactionSelection)getStructuredSelection();
		if( selection == null )
		{
			Debug.log.out("ExportTransactionAction - should not have been enabled");
			return;
		}

		FileDialog dialog = new FileDialog(_shell_provider.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[]{"*.txt"});
		dialog.setOverwrite(true);
		dialog.setText(TextFactory.getText("Save_X_As", new Object[]{getTypeDescription()}));
		// This is null when the user cancels, and the action ends without writing anything.
		String destination = dialog.open();
		if( destination == null )
			return;

		// The destination and the message are copied into final locals because the anonymous
		// runnable captures them.
		final String final_dest = destination;
		final BaseMessage message = getMessage(selection);
		try
		{
			PlatformUI
					.getWorkbench()
					.getProgressService()
					.busyCursorWhile(new IRunnableWithProgress()
					{
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException,
								InterruptedException
						{
							monitor.beginTask(TextFactory.getText("ExportTransactionAction.task",
									new Object[]{final_dest}), IProgressMonitor.UNKNOWN);
							try
							{
								FileOutputStream out = new FileOutputStream(final_dest);
								try
								{
									StartLine start = message.getStartLine();
									// The three parts are written as raw bytes in message order.
									// The start line includes its line terminators, so the headers
									// begin on their own line.
									out.write(start.peekBytes(), 0, start.getLengthWithLineTerminators());

									HeaderSet headers = message.getHeaders();
									// Each write uses the length the part reports rather than the
									// whole array returned by peekBytes.
									out.write(headers.peekBytes(), 0, headers.getLength());

									byte[] bodybts = null;
									int bodylen = 0;
									MessageBody body = message.getBody();
									// For a message without a body, only the start line and
									// headers are written.
									if( body != null )
									{
										bodybts = body.peekBytes();
										bodylen = body.getLength();
									}

									if( bodybts != null )
										out.write(bodybts, 0, bodylen);
								}
								finally
								{
									// The stream is closed in finally, so a failed write still
									// releases the file.
									out.close();
								}
							}
							catch( IOException ex )
							{
								// The IOException is wrapped so it can leave the runnable; the
								// InvocationTargetException catch below reports it.
								throw new InvocationTargetException(ex);
							}
							monitor.done();
						}
					});

			// This is reached only when the write finished without an exception.
			MessageDialog.openInformation(_shell_provider.getShell(), null, TextFactory.getText(
					"ExportTransactionAction.export_complete", new Object[]{getTypeDescription(), final_dest}));
		}
		catch( InterruptedException ie )
		{
			Debug.log.out("ExportTransactionAction.run - user interrupted?", ie);
		}
		catch( InvocationTargetException ite )
		{
			Debug.log.out("ExportTransactionAction.run() - unable to export file", ite);
			// The wrapped IOException, when present, supplies both the shown message and the
			// status exception.
			Throwable source = ite.getCause();
			if( source == null )
				source = ite;

			ErrorDialog.openError(_shell_provider.getShell(), null, null, new Status(IStatus.ERROR,
					"com.dalvinia.wpicore", TextFactory.getText("ExportTransactionAction.export_failed",
							new Object[]{final_dest, source.getLocalizedMessage()}), source));
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected boolean updateSelection(IStructuredSelection selection)
	{
		// For example, a transaction whose getResponse returns null leaves the Response export
		// disabled.
		return (selection instanceof iTransactionSelection)
				&& (getMessage((iTransactionSelection)selection) != null);
	}

	private String getTypeDescription()
	{
		return TextFactory.getText(_request ? "Request" : "Response");
	}

	private BaseMessage getMessage(iTransactionSelection selection)
	{
		return (_request) ? selection.getRequest() : selection.getResponse();
	}

	private final boolean _request;
	private final IShellProvider _shell_provider;
}
