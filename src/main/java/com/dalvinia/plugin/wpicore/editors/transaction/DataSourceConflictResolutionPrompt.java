/*
 * Asks the user how to resolve a data source replacement conflict. The allowed handlers are first
 * narrowed to those that can resolve the exception, keeping only the most specific of the replace
 * options. Each remaining handler becomes a dialog button, with Cancel last, and the pressed
 * button is mapped back to its handler. A warning appears instead when no handler applies, and
 * null is returned for cancel, close or no choice.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.util.Region;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DataSourceConflictResolutionPrompt {
	
	/**
	 * Mutates the caller's set. If all three replace handlers apply, REPLACE_ALL is dropped first
	 * and then REPLACE_COMPLETELY_OVERLAPPED, which leaves only REPLACE_EXACT_MATCH.
	 */
	public static void refineValidHandlers(DataSourceReplacementException exception,
			EnumSet<DataSourceReplacementConflictHandler> handlers) {
		for (Iterator<DataSourceReplacementConflictHandler> it = handlers.iterator(); it.hasNext(); ) {
			if (! it.next().canResolve(exception)) {
				it.remove();
			}
		}
		
		if (handlers.contains(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED)) {
			handlers.remove(DataSourceReplacementConflictHandler.REPLACE_ALL);
		}

		if (handlers.contains(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH)) {
			handlers.remove(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
		}
	}
	
	public static DataSourceReplacementConflictHandler promptForHandler(Shell shell,
			Region region,
			List<? extends Region> conflicts,
			EnumSet<DataSourceReplacementConflictHandler> validhandlers,
			String message_detail) {
		// Wraps the region and its conflicts in a region exception, so the prompt can count
		// conflicts in its message.
		return promptForHandler(shell,
				new DataSourceReplacementConflictRegionException(null, region, (List<? extends Region<?, ?>>)conflicts),
				validhandlers,
				message_detail);
	}
		
	public static DataSourceReplacementConflictHandler promptForHandler(Shell shell,
			DataSourceReplacementException ex,
			EnumSet<DataSourceReplacementConflictHandler> validhandlers,
			String message_detail) {

		refineValidHandlers(ex, validhandlers);
		String title = TextFactory.getText("DataSourceConflictResolutionPrompt.title");
		if (validhandlers.isEmpty()) {
			Debug.log.out("DataSourceConflictResolutionPrompt - unresolvable conflict detected:", ex);
			MessageDialog.openWarning(shell, title, TextFactory.getText("DataSourceConflictResolutionPrompt.message_no_replace"));
			return null;
		}
		
		// Buttons follow the EnumSet's enum declaration order, which the result loop below
		// repeats.
		String[] buttons = new String[validhandlers.size() + 1];
		int index = 0;
		for (DataSourceReplacementConflictHandler handler: validhandlers) {
			buttons[index++] = handler.getShortDescription();
		}
		                           
		buttons[index] = IDialogConstants.CANCEL_LABEL;
		
		String message;
		if (ex instanceof DataSourceReplacementConflictRegionException) {
			DataSourceReplacementConflictRegionException regionex =
					(DataSourceReplacementConflictRegionException)ex;
			message = TextFactory.getText("DataSourceConflictResolutionPrompt.message", regionex._conflicts.size());
		} else {
			message = TextFactory.getText("DataSourceConflictResolutionPrompt.message_generic");
		}
		
		if (message_detail != null) {
			message += '\n' + message_detail;
		}
		
		// Cancel sits at index size and is the default button.
		MessageDialog prompter = new MessageDialog(shell, title, null, 
				message, MessageDialog.QUESTION, buttons, index);
		int result = prompter.open();
		// A negative result from closing the dialog, or the Cancel index, never reaches zero in
		// the loop, so the method falls through to null.
		if (result >= 0) {
			for (DataSourceReplacementConflictHandler handler: validhandlers) {
				if (result-- == 0) {
					return handler;
				}
			}
		}
		
		return null;
	}

}
