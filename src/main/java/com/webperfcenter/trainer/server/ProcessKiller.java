/*
 * Finds running processes whose reported command resolves to the target's absolute executable path
 * and asks each to end, gently or forcibly. It counts every refusal and throws one exception after
 * the loop that says how many failed.
 */
package com.webperfcenter.trainer.server;

import java.io.File;
import java.io.IOException;

import com.dalvinia.process.ProcessKillerTarget;

/**
 * Ends the running processes of an executable, asking them to quit or forcibly.
 */
public class ProcessKiller
{
	public void kill(ProcessKillerTarget target) throws IOException
	{
		String executable = target.getExecutable().getAbsolutePath();
		// A one-element array, because a lambda cannot assign a local variable.
		int[] failed = { 0 };
		ProcessHandle.allProcesses()
			.filter(p -> p.info().command().map(c -> new File(c).getAbsolutePath().equals(executable)).orElse(false))
			.forEach(p ->
			{
				// true means only that termination was requested, not that the process has already
				// ended.
				if (!(target.isForceful() ? p.destroyForcibly() : p.destroy()))
					failed[0]++;
			});
		if (failed[0] > 0)
			throw new IOException("Could not end " + failed[0] + " process(es) of " + executable);
	}
}
