/*
 * Exposes whether recording is on, its health flags and its connection monitor.
 */
package com.webperfcenter.trainer.recorder;

/**
 * A recorder the recording progress dialog follows.
 */
public interface iRecorder
{
	boolean getRecording();

	RecordingHealth getRecordingHealthInfo();

	iConnectionMonitor getMonitor();
}
