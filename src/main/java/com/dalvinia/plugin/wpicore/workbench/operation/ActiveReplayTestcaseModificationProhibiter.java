/*
 * Operation-history approver that blocks execute, undo and redo of any operation whose undo
 * contexts point at the testcase the replayer is playing. init installs one shared instance. Every
 * proceed method goes through check, which passes everything while the replayer is stopped or has
 * no testcase. It also passes operations that declare themselves safe for AppState.REPLAYING. Any
 * status other than OK makes the operation history refuse the operation.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;

/**
 * Refuses executing, undoing and redoing operations on the testcase the replayer is playing,
 * so a running replay never sees its testcase change.
 */
public class ActiveReplayTestcaseModificationProhibiter implements IOperationApprover2
{
	/** Installs the prohibiter in the workbench's operation history; later calls do nothing. */
	public static synchronized void init(IWorkbench workbench)
	{
		// The flag, guarded by the synchronized method, keeps the approver from being added to the
		// history twice.
		if (_installed) return;
		workbench.getOperationSupport().getOperationHistory().addOperationApprover(new ActiveReplayTestcaseModificationProhibiter());
		_installed = true;
	}

	public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
	{
		return check(operation);
	}

	public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
	{
		return check(operation);
	}

	public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
	{
		return check(operation);
	}

	private static IStatus check(IUndoableOperation operation)
	{
		Replayer replayer = Replayer.getInstance();
		if (replayer.isStopped()) return Status.OK_STATUS;
		ITestcase testcase = replayer.getTestcase();
		if (testcase == null) return Status.OK_STATUS;
		if (operation instanceof InFlightTestcaseElementModificationOperation
			&& ((InFlightTestcaseElementModificationOperation) operation).isSafeToPerformDuringMode(AppState.REPLAYING))
			return Status.OK_STATUS;
		for (IUndoContext context : operation.getContexts())
		{
			// Identity comparison with the playing testcase: a context wrapping an equal but
			// distinct testcase object does not block, and the first matching context returns the
			// error status with the localized message.
			if ((context instanceof ObjectUndoContext && ((ObjectUndoContext) context).getObject() == testcase)
				|| (context instanceof RepositoryElementUndoContext && ((RepositoryElementUndoContext) context).getElement() == testcase))
				return new Status(IStatus.ERROR, "com.dalvinia.wpicore", TextFactory.getText("ActiveReplayTestcaseModificationProhibiter.message"));
		}
		return Status.OK_STATUS;
	}

	private static boolean _installed;
}
