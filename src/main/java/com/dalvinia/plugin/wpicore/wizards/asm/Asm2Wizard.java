/*
 * Packages the runner as a one-page sub-wizard: the page only shows text, and finishing
 * contributes a single finishable task that runs Asm2Runner on the test case given at
 * construction. Both flatten variants contribute the same task, because the wizard has no settings
 * to choose.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard that runs application state management on a test case when finished.
 */
public class Asm2Wizard extends SubWizard
{
	/** Opens the wizard for the test case and blocks until it is closed. */
	public static void launch(Shell shell, HTTPTestCase testcase)
	{
		new WpiWizardDialog2(shell, new Asm2Wizard(testcase)).open();
	}

	public Asm2Wizard(HTTPTestCase testcase)
	{
		_testcase = testcase;
		// The container then provides a progress monitor, which the runner's task reports into
		// while it executes.
		setNeedsProgressMonitor(true);
		setWindowTitle(TextFactory.getText("Asm2Wizard.windowtitle"));
	}

	@Override
	public void addPages()
	{
		PlainTextWizardPage page = new PlainTextWizardPage("asm", null);
		page.configureText("Asm2Wizard.page");
		addPage(page);
	}

	@Override
	public void flatten(ArrayList<PrioritizedFinishable> tasks)
	{
		flattenWithDefaultSettings(tasks);
	}

	@Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> tasks)
	{
		// The task captures _testcase, so it always runs on the constructor's test case, however
		// late the composite wizard executes it.
		tasks.add(new PrioritizedFinishable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				new Asm2Runner(_testcase).run(monitor);
			}
		});
	}

	private final HTTPTestCase _testcase;
}
