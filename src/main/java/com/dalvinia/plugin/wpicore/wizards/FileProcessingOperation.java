/*
 * Describes a file task: it processes a file by name and gives a task name and a failure message.
 */
package com.dalvinia.plugin.wpicore.wizards;

import java.io.File;

/**
 * An operation on a file named by the user, run by {@link FileSelectionPage#runFileOperation}.
 */
public interface FileProcessingOperation
{
	/**
	 * @return the file written or read.
	 */
	public File process(String filename) throws Exception;

	/**
	 * Text shown for the running task.
	 */
	public String getTaskName();

	/**
	 * @return the message shown on the page when process failed with e.
	 */
	public String getErrorMessage(Exception e);
}
