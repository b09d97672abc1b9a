/*
 * Declares the file transfer that every engine offers, plus a command hook whose default refuses
 * every command. LocalPlaybackEngine overrides the hook and passes names it does not know back to
 * this default.
 */
package com.webperfcenter.trainer.server;

import java.io.IOException;

import com.dalvinia.filing.SerializableFile;

/**
 * A load engine that runs virtual users, local or remote; files of its working folder can be
 * fetched from it and sent to it.
 */
public interface iPlaybackEngine
{
	/** A copy of the named file of the engine's working folder. */
	SerializableFile downloadFile(String name) throws IOException;

	/** Puts the file in the engine's working folder, under its name. */
	void sendFile(SerializableFile file) throws IOException;

	/**
	 * Runs a diagnostic command on the engine: its name, then its arguments (e.g. "runGC",
	 * "setMaximumCapacity 50"). Returns the engine's answer.
	 */
	default Object receiveCommand(Object[] command) throws IOException
	{
		// Throwing instead of answering lets the caller tell an unsupported command from a real
		// answer.
		throw new IOException("This engine accepts no commands");
	}
}
