/*
 * Runs dynamic-field detection and data-source assignment on one test case as a JFace progress
 * runnable, with an indeterminate task, and logs how many fields were assigned. RuntimeExceptions
 * are wrapped so the calling runnable context receives an InvocationTargetException, and the
 * monitor is marked done whether the run succeeds or fails.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs application state management on a test case: detects its dynamic fields with the user's
 * current detection rules and assigns their data sources.
 */
public class Asm2Runner implements IRunnableWithProgress
{
	public Asm2Runner(HTTPTestCase testcase)
	{
		_testcase = testcase;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		monitor.beginTask(TextFactory.getText("Asm2Runner.task", new Object[] { _testcase.getName() }), IProgressMonitor.UNKNOWN);
		try
		{
			// A new detector context is made for each run, and only the size of the returned
			// collection is used.
			int count = new FieldAssignmentDetectorContext().assignDataSources(_testcase).size();
			Debug.log.out("Asm2Runner - " + count + " dynamic fields in " + _testcase.getName());
		}
		catch (RuntimeException e)
		{
			throw new InvocationTargetException(e);
		}
		finally
		{
			monitor.done();
		}
	}

	private final HTTPTestCase _testcase;
}
