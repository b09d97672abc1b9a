/*
 * Wizard that merges one or more agent log files into a load test result as a single undoable
 * step. launchWizard asks for the log files first and opens the dialog only if some were chosen.
 * performFinish collects the operations built by the pages, wraps them in one
 * AgentLogMergeOperation tied to the given undo context, and runs it through the operation history
 * inside the wizard's progress container. On cancel the page's parsers are closed.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public class ManualMergeWizard extends Wizard {

	MergeSettingsPage _page;
	final IOperationHistory _operation_history;
	private final IUndoContext _undo_context;
	private final List<File> _files;
	final LoadtestResult _target;


	public ManualMergeWizard(List<File> files, LoadtestResult target, IOperationHistory ophistory, IUndoContext context)
	{
		_target = target;
		// Fails at construction with a null target, before the wizard can open.
		if(_target == null)
		{
			throw new NullPointerException();
		}
		// Lets getContainer().run in performFinish show a progress monitor.
		setNeedsProgressMonitor(true);
		_operation_history = ophistory;
		_undo_context = context;
		_files = files;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		// The only page added, which is what makes the cast in performFinish hold.
		_page = new MergeSettingsPage(this, _files);
		addPage(_page);
	}

    /**
     * Closes the page's log parsers before cancelling the wizard.
     */
    @Override
	public boolean performCancel() {
        _page.closeParsers();
        return super.performCancel();
    }

    @Override
    public boolean performFinish() {
		    	
		IWizardPage[] pages = getPages();
    	List<IUndoableOperation> ops = new ArrayList<IUndoableOperation>();

		for(IWizardPage p : pages)
		{
			ops.addAll( ((MergeSettingsPage) p).createOperations());

		}
		
    	// Wraps all page operations in one operation, so a single undo reverts the whole merge.
    	final IUndoableOperation operation = new AgentLogMergeOperation(ops);
    	operation.addContext(_undo_context);
    	
    	try {
			// Runs in a forked thread and cannot be cancelled, because cancelable is false.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						_operation_history.execute(operation, monitor, null);
					} catch (ExecutionException ee) {
						// The runnable may throw only InvocationTargetException or
						// InterruptedException, so the execution failure is wrapped to reach the
						// catch below.
						throw new InvocationTargetException(ee);
					}
				}
			});
			return true;
		}
    	catch(InvocationTargetException e)
    	{
    		Debug.log.out("ManualMergeWizard - ", e);
    		_page.setErrorMessage(e.toString());
    	}
    	catch(InterruptedException e)
    	{
    		Debug.log.out("ManualMergeWizard - ", e);
    		_page.setErrorMessage(e.toString());
    	}
    	// Returning false keeps the wizard open, with the error shown on the page.
    	return false;


    }

    public static void launchWizard(IShellProvider shell, LoadtestResult target, IOperationHistory ophistory, IUndoContext context)
    {    	
		List<File> files = MergeSettingsPage.getMoreLogFiles(shell.getShell());
		// With an empty file list, no wizard is shown.
		if (files.size() > 0) 
		{
			ManualMergeWizard wizard = new ManualMergeWizard(files, target, ophistory, context);
			WizardDialog dialog = new WizardDialog(shell.getShell(), wizard);
			dialog.open();
		}

    }

}
