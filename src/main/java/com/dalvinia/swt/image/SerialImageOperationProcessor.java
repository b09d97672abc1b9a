/*
 * Runs queued ImageOperations on one shared WorkerThread in the order they were queued, then hands
 * each finished operation to the listener attached when it was queued.
 */
package com.dalvinia.swt.image;

import com.dalvinia.util.WorkerThread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Executes ImageOperations in serial.
 */
public class
SerialImageOperationProcessor
extends WorkerThread
{
	/**
	 * Created and started by the first getInstance call.
	 */
	private static SerialImageOperationProcessor INSTANCE;
	Queue<ImageOperation> _work = new ConcurrentLinkedQueue<ImageOperation>();

	public static SerialImageOperationProcessor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SerialImageOperationProcessor();
			INSTANCE.start();
		}
		return INSTANCE;
	}

	public void process(ImageOperation operation, ImageOperationListener listener) {
		operation.setListener(listener);
		_work.add(operation);
		// The operation is queued before the worker is told that work has arrived.
		receivedWork();
	}

	@Override
	public boolean haveWorkToDo() {
		return _work.size() > 0;
	}

	@Override
	public void doWork() {
		ImageOperation operation = _work.remove();
		if (operation == null) {
			return;
		}
		operation.execute();
		try {
			// The listener is called whether the operation succeeded or failed and can check
			// isSuccess to tell which.
			operation.getListener().operationComplete(operation);
		} catch (Throwable t) {
			// failures in the listener are ignored
		}
	}
}
