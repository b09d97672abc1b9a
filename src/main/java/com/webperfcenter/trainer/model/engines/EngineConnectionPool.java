/*
 * Submits one enable call per engine to its own EngineJobQueue, so engines connect concurrently
 * and each is awaited as one step.
 */
package com.webperfcenter.trainer.model.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;

/**
 * Connects (enables) the load engines a test uses, all at the same time.
 */
public class EngineConnectionPool
{
	public void connect(final EngineConfiguration engine)
	{
		_queue.submit(() ->
		{
			engine.enable();
			return null;
		});
	}

	public EngineJobQueue getJobQueue()
	{
		return _queue;
	}

	private final EngineJobQueue _queue = new EngineJobQueue();
}
