/*
 * Adds to the playback engine what upgrading a remote agent needs: checking that it is idle,
 * listing and comparing its files, deleting files, writing to its log and signalling the end.
 */
package com.dalvinia.agent;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * Controls a remote agent program: its files, its log and its upgrade.
 */
public interface IAgentApplication extends iPlaybackEngine
{
    /** Whether the agent is doing nothing the upgrade would disturb. */
    boolean isIdle() throws IOException;

    /** The agent's files under the folders, with their checksums matched against ours when the filter is null. */
    Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders, java.io.FileFilter filter) throws IOException;

    /** Writes the message to the agent's log. */
    void out(String message) throws IOException;

    /**
     * Tells the agent that its software upgrade has finished.
     */
    void notifySoftwareUpgradeCompleted() throws IOException;

    /**
     * Removes each given file on the agent; being a set, it sends no path twice.
     */
    void deleteFiles(Set<IFilePath> files) throws IOException;

    /** Downloads a file of the agent named by its path there. */
    default com.dalvinia.filing.SerializableFile downloadFile(IFilePath file) throws IOException
    {
        // Delegates through the path's toString, so an implementation's toString must give the
        // path as the agent knows it.
        return downloadFile(file.toString());
    }
}
