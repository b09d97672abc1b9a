/*
 * Waits for EngineConfigurationApplicator's two pools in a fixed order through subclass hooks, and
 * skips the launch wait when no launch was submitted. Launches come first because each launched
 * engine adds an enable task to the connection pool; awaiting the connections earlier could finish
 * before those tasks exist.
 */
package com.webperfcenter.trainer.model.engines;

/**
 * Waits for an applied engine assignment in order: first the cloud engine launches (when there
 * are any), then the engine connections, which include the launched engines.
 */
public abstract class EngineAssignmentCompletionSequencer
{
	public void monitorCompletion(EngineConfigurationApplicator applicator) throws InterruptedException
	{
		if (applicator.getLaunchPool().getTaskCount() > 0)
			awaitCloudEngineLaunch(applicator.getLaunchPool());
		awaitEngineConnections(applicator.getConnectionPool());
	}

	protected abstract void awaitCloudEngineLaunch(CloudEngineLaunchPool pool) throws InterruptedException;

	protected abstract void awaitEngineConnections(EngineConnectionPool pool) throws InterruptedException;
}
