/*
 * Prepares the shared Recorder for a new HTTP testcase and switches recording on.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Starts recording into a new testcase of the repository, at the network speed given.
 */
public class RecordCommand
{
	public RecordCommand(String testcase_name, Repository repository, NetworkSpeedSetting speed)
	{
		_name = testcase_name;
		_repository = repository;
		_speed = speed;
	}

	public void execute()
	{
		Recorder recorder = Recorder.getInstance();
		HTTPTestCase testcase = new HTTPTestCase(_name);
		// Added to the repository before recording, so stopping finds it there and saves the
		// repository.
		_repository.addTestcase(testcase);
		recorder.setRepository(_repository);
		recorder.setTestcase(testcase);
		// A null speed leaves the context's current bandwidth limit as it is.
		if (_speed != null)
			recorder.getNetworkContext().setIncomingBandwidthLimit(_speed);
		// This comes last because starting stamps the start time on the testcase set above and
		// tells the listeners about it.
		recorder.setRecording(true);
	}

	private final String _name;
	private final Repository _repository;
	private final NetworkSpeedSetting _speed;
}
