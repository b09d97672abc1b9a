/*
 * Checks whether the selected remote agents can be upgraded to the local engine version, and on
 * request walks the user through that upgrade before handing the work to a background job. A
 * provider supplies the selection each time it is needed. canOperateOnSelection gates the action.
 * run re-reads the selection, stops with an error if any agent is below the minimum upgradable
 * version, asks for confirmation with a bulleted agent list, then schedules the job with a
 * progress dialog. Both dialogs build their agent lists with one shared bullet format.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Version;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AgentUpgrader{


    /**
     * Queried afresh by both canOperateOnSelection and getSelectedAgents, so the two calls see
     * whatever the selection holds at that moment.
     */
    public interface AgentSelectionProvider{
        public Collection<? super RemoteAgentConfiguration> getRemoteAgents();
    }

    public AgentUpgrader( final AgentSelectionProvider provider ){
        _selection_provider = provider;
    }// AgentUpgrader


    /**
     * Returns true only when the selection is non-empty and every element is a
     * RemoteAgentConfiguration whose version is known and strictly older than the local engine
     * version. The bypass property skips the version test but not the type test. For example,
     * local 5.2 with agents at 5.1 and 5.2 gives false, because 5.2 compares equal.
     */
    public boolean canOperateOnSelection(){
        final Collection<? super RemoteAgentConfiguration> selection = _selection_provider.getRemoteAgents();
        // Needed because the do-while calls next() before it ever calls hasNext().
        if( selection.isEmpty() ) return false;
        Iterator<?> it = selection.iterator();
        final Version localver = SystemProperties.getInstance().getEngineVersion();
        do{
            final Object o = it.next();
            if( ! ( o instanceof RemoteAgentConfiguration) ) return false;
            if( ! SystemProperties.getInstance().mayBypassRemoteAgentVersionUpgradeCheck() ){
                final Version ev = ((RemoteAgentConfiguration) o).getVersion();
                // A null agent version counts as not upgradable, and compareTo <= 0 rejects agents
                // that are equal to or newer than the local engine.
                if( ev == null || localver.compareTo(ev) <= 0 ) return false;
            }
        }while( it.hasNext() );
        return true;
    }// canOperateOnSelection


    /**
     * Reads the selection from the provider again and returns it as a fixed-size typed list built
     * from CollectionUtils.castAll.
     */
    private Collection<RemoteAgentConfiguration> getSelectedAgents(){
        final Collection<? super RemoteAgentConfiguration> selection = _selection_provider.getRemoteAgents();
        return Arrays.asList(CollectionUtils.castAll(selection, RemoteAgentConfiguration.class));
    }// getSelectedAgents


    /**
     * Uses no instance state, so any agent collection can be passed without a selection provider.
     * The job is marked as a long-running, user-visible job rather than a system job.
     */
    public static Job createUpgradeJob( final Collection<RemoteAgentConfiguration> agents, final Shell shell ){
        final Job updater = new BackgroundAgentUpgrader(agents, shell);
        updater.setPriority(Job.LONG);
        updater.setSystem(false);
        updater.setUser(true);
        return updater;
    }// createUpgradeJob


    /**
     * Order matters: the reinstall check runs first, so agents below the minimum version never
     * reach the confirmation. The progress dialog is attached before scheduling so the user sees
     * the job from its start.
     */
    public void run( final Shell shell ){
        final Collection<RemoteAgentConfiguration> agents = getSelectedAgents();
        if( notifyReinstallationRequired(shell, agents) ) return;
        if( ! getConfirmation(shell, agents) ) return;
        final Job j = createUpgradeJob(agents, shell);
        PlatformUI.getWorkbench().getProgressService().showInDialog(shell, j);
        j.schedule();
    }// run


    /**
     * Returns true after showing an error that lists every agent older than the minimum upgradable
     * version, or false with no dialog when there are none or bypass is on. Example: with a
     * minimum of 4.0 and agents at 3.9 and 4.1, only 3.9 is listed, the count is 1 and the dialog
     * appears.
     */
    private boolean notifyReinstallationRequired( final Shell shell, final Collection<? extends RemoteAgentConfiguration> configs ){
        final Version min_version = SystemProperties.getInstance().getMinimumUpgradableAgentVersion();
        final StringBuilder engine_names = new StringBuilder(100);
        int reinstall_required = 0;
        for( final RemoteAgentConfiguration rec : configs )
            if( ! SystemProperties.getInstance().mayBypassRemoteAgentVersionUpgradeCheck()
                && min_version.compareTo(rec.getVersion()) > 0 ){
                addBullet(engine_names, rec);
                ++reinstall_required;
            }
        if( reinstall_required == 0 ) return false;
        MessageDialog.openError(shell
                , TextFactory.getText("AgentUpgrader.reinstall_required_title")
                , TextFactory.getText("AgentUpgrader.reinstall_required", new Object[]{engine_names}) );
        return true;
    }// notifyReinstallationRequired


    private boolean getConfirmation( final Shell shell, final Collection<RemoteAgentConfiguration> configs ){
        final StringBuilder engine_names = new StringBuilder(100);
        for( final RemoteAgentConfiguration rec : configs ) addBullet(engine_names, rec);
        // The message takes the bullet list, the target engine version and the OK button label as
        // arguments 0, 1 and 2. Returns true only if the user confirms.
        return MessageDialog.openConfirm(shell
                , TextFactory.getText("AgentUpgrader.confirm_upgrade_title")
                , TextFactory.getText("AgentUpgrader.confirm_upgrade"
                    , new Object[]{engine_names.toString(), SystemProperties.getInstance().getEngineVersion().toString(), IDialogConstants.OK_LABEL}) );
    }// getConfirmation


    /**
     * Formats the agent's display name and version as arguments 0 and 1. Bullets are appended with
     * no separator, so any line break must come from the format text itself.
     */
    private void addBullet( final StringBuilder builder, final RemoteAgentConfiguration config ){
        builder.append(_bullet_entry.format(new Object[]{config.getDisplayName(), config.getVersion()}));
    }// addBullet


    /**
     * Built once per instance from the resource text and reused for every bullet in both dialogs.
     */
    private final MessageFormat _bullet_entry = new MessageFormat(TextFactory.getText("AgentUpgrader.confirm_upgrade_listing"));
    private final AgentSelectionProvider _selection_provider;


}// class AgentUpgrader
