/*
 * Runs as an Eclipse job that pushes the local utility and commons jars, the utility lib,
 * webdriver and config folders, and a newly written version file to each given remote agent. It
 * first scans the local side once to build the list of required files and the byte total per
 * agent, which sizes the progress monitor. For each agent it then sends only the required files
 * the agent does not report a match for, followed by the version file, and records the outcome in
 * a MultiStatus. A per-agent transfer listener advances the monitor, and any unreported remainder
 * is credited after each agent. A success count is shown on the UI thread.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.controller.engines.EngineVersionFile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.filing.CommonsClasspath;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

class BackgroundAgentUpgrader extends Job{


    BackgroundAgentUpgrader( final Collection<? extends RemoteAgentConfiguration> agents, final Shell shell ){
        super(TextFactory.getText("AgentUpgrader.job_name"));
        _configurations = agents;
        _shell = shell;
    }// BackgroundAgentUpgrader


    /**
     * The scan must finish before beginTask, because total work is _data_per_agent times the agent
     * count. An IOException during the scan ends the job with an error status before any agent is
     * contacted. Example: 2,000,000 bytes per agent and 3 agents gives 6,000,000 work units.
     */
    @Override protected IStatus run( final IProgressMonitor monitor ){
        try{
            analyzeFileRequirements();
        }catch( final IOException ie ){
            return new Status(IStatus.ERROR
                        , "com.dalvinia.wpicore"
                        , IStatus.ERROR
                        , TextFactory.getText("AgentUpgrader.initialization_failure")
                        , ie );
        }
        monitor.beginTask(TextFactory.getText("AgentUpgrader.task_name")
                , (int)_data_per_agent * _configurations.size());
        return upgradeAgents(monitor);
    }// run


    /**
     * One checksum generator serves every scan. The version file is prepared last, so its size is
     * added after all library and folder sizes.
     */
    private void analyzeFileRequirements() throws IOException{
        final FileChecksumGenerator checksums = new FileChecksumGenerator();
        analyzeFileRequirements(UtilsClasspath.JAR_FILE, checksums);
        analyzeFileRequirements(CommonsClasspath.JAR_FILE, checksums);
        for( final SimpleFilePath path : getApplicationFoldersToSync() )
            analyzeFileRequirements(path, checksums);
        prepareVersionFile();
    }// analyzeFileRequirements


    /**
     * Adds every path returned for the parent to the required list, folders included, but adds
     * bytes only for entries that are regular files. Example: a folder holding files of 100 and
     * 300 bytes adds three paths and 400 bytes.
     */
    private void analyzeFileRequirements( final SimpleFilePath parent, final FileChecksumGenerator checksums )
    throws IOException{
        for( final FileMetaInfo info : FileMetaInfo.getInfoWithChildren(parent, null, checksums) ){
            final SimpleFilePath path = (SimpleFilePath) info._path;
            _required_files.add(path);
            if( path.getFile().isFile() ) _data_per_agent += info._length;
        }
    }// analyzeFileRequirements


    /**
     * Writes the local engine version to a temporary file that is later sent as the agent's
     * version file. Its length is added to the per-agent total because every agent receives it.
     */
    private void prepareVersionFile() throws IOException{
        _target_version = SystemProperties.getInstance().getEngineVersion();
        _version_file = new SerializableFile(new TempFilePath("wp_agent_version"), UtilsClasspath.VERSION_FILE);
        final File tmp = _version_file.getFile();
        FileUtilities.saveTextFile(tmp, EngineVersionFile.toVersionString(_target_version));
        _data_per_agent += tmp.length();
    }// prepareVersionFile


    /**
     * Used for the local scan and also to ask each agent what it already holds.
     */
    private Collection<SimpleFilePath> getApplicationFoldersToSync(){
        return Arrays.asList(
                UtilsClasspath.UTILS_LIB_FOLDER,
                UtilsClasspath.UTILS_WEBDRIVER_FOLDER,
                SystemFileBase.CONFIG );
    }// getApplicationFoldersToSync


    /**
     * Throws IllegalStateException when the agent is busy, and upgradeAgents catches that like any
     * other failure. Only the required files the agent does not report a match for are sent. The
     * version file always goes last, followed by a console message and the completion
     * notification.
     */
    private void upgradeAgent( final RemoteAgentConfiguration config, final TransferListener listener )
    throws IOException, NotBoundException{
        final IAgentApplication agent = config.getApplicationControl();
        if( ! agent.isIdle() )
            throw new IllegalStateException(TextFactory.getText("AgentUpgrader.agent_not_idle"));
        final Collection<FileMetaInfo> agent_files = agent.getInfoWithChildren(getApplicationFoldersToSync(), null);
        // A fresh copy per agent, so removals made for one agent never shrink the list used for
        // the next.
        final Set<IFilePath> files_to_send = new HashSet<IFilePath>(_required_files);
        for( final FileMetaInfo info : agent_files )
            if( info.hasMatch() )
                files_to_send.remove(info._path);
        for( final IFilePath sending : files_to_send ){
            final SerializableFile sf = new SerializableFile(sending);
            sf.setListener(listener);
            try{
                agent.sendFile(sf);
            }catch( final IOException ex ){
                Debug.log.out("Error sending file: " + sending);
                throw ex;
            }
        }
        // The same version file object goes to every agent, so it must be re-pointed at this
        // agent's listener first.
        _version_file.setListener(listener);
        agent.sendFile(_version_file);
        agent.out(TextFactory.getText("AgentUpgrader.upgraded_remote", new Object[]{_target_version.toString()}) );
        agent.notifySoftwareUpgradeCompleted();
    }// upgradeAgent


    /**
     * Each agent adds one child status. The MultiStatus takes the highest child severity, so any
     * error child turns the whole result into an error.
     */
    private IStatus upgradeAgents( final IProgressMonitor monitor ){
        final MultiStatus failures = new MultiStatus("com.dalvinia.wpicore"
                , IStatus.OK
                , TextFactory.getText("AgentUpgrader.upgrade_failed_errors")
                , null );
        int upgraded = 0;
        for( final RemoteAgentConfiguration config : _configurations ){
            // A new listener per agent, so _work_reported counts only this agent's transferred
            // bytes.
            final TransferListener listener = new TransferListener(monitor);
            monitor.subTask(config.getDisplayName());
            try{
                upgradeAgent(config, listener);
                failures.add(new Status(IStatus.OK
                    , "com.dalvinia.wpicore"
                    , IStatus.OK
                    , TextFactory.getText("AgentUpgrader.upgraded", new Object[]{config.getDisplayName()})
                    , null) );
                ++upgraded;
            }catch( final Exception ex ){
                Debug.log.out("BackgroundAgentUpgrader - upgrade failure for agent " + config.getDisplayName(), ex);
                failures.add(new Status(IStatus.ERROR
                    , "com.dalvinia.wpicore"
                    , IStatus.OK
                    , TextFactory.getText("AgentUpgrader.upgrade_failed", new Object[]{config.getDisplayName()})
                    , ex) );
            }finally{
                // Credits whatever the listener has not yet reported, so each agent contributes
                // exactly _data_per_agent units whether it succeeds or fails. Example: a failure
                // after 700 of 1,000 bytes adds the remaining 300.
                monitor.worked((int)(_data_per_agent - listener._work_reported));
            }
        }
        // The job runs off the UI thread, so the dialog is opened through syncExec on the shell's
        // display, and only when at least one agent succeeded.
        if( upgraded > 0 ){
            final Integer upgrade_count = upgraded;
            _shell.getDisplay().syncExec(new Runnable(){
                @Override public void run(){
                    MessageDialog.openInformation(_shell
                            , TextFactory.getText("AgentUpgrader.upgrade_success_title")
                            , TextFactory.getText("AgentUpgrader.upgrade_success", new Object[]{upgrade_count}) );
                }
            });
        }
        monitor.done();
        // Cleanup comes only after the loop, since the same version file is sent to every agent.
        _version_file.cleanupTemporaryFiles();
        return failures;

    }// upgradeAgents


    /**
     * Filled once by the scan and only read afterwards.
     */
    private final Collection<SimpleFilePath> _required_files = new ArrayList<SimpleFilePath>(50);
    private Version _target_version = null;
    private SerializableFile _version_file = null;
    /**
     * Bytes each agent may receive: the sum of regular file sizes plus the version file. It is
     * also the progress unit per agent.
     */
    private long _data_per_agent = 0;
    private final Collection<? extends RemoteAgentConfiguration> _configurations;
    final Shell _shell;


}// BackgroundAgentUpgrader
