/*
 * Starts an interactive replay of a real-browser test case, configuring the shared Replayer like
 * PlayAction but also passing the selection's browser specification. Its icon is the play mode's
 * 24-pixel icon with the browser executable's file system icon overlaid in a corner, and
 * updateSelection refreshes that icon whenever the selection names a browser.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.image.FileSystemImages;
import com.dalvinia.plugin.wpicore.image.ImageOverlay;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class PlayBrowserAction extends PlaybackSelectionListenerAction {

    private final InteractivePlayMode _play_mode;

    public PlayBrowserAction(InteractivePlayMode playmode) {
        super("");
        setText(playmode.getName());
        setToolTipText(playmode.getName());
        _play_mode = playmode;
        updateImageDescriptor(BrowserConfigurationManager.getInstance().getDefaultBrowser());
    }
    
    /**
     * A null browser means the one named by the current browser test case selection's
     * specification; when the file system gives no icon for its path, the plain mode icon is
     * returned. The size is fixed at 24 wherever the action is shown.
     */
    public ImageDescriptor getImageDescriptor(Browser for_browser) {
        if (for_browser == null)
            for_browser = getBrowserTestcaseSelection().getBrowserSpecification().findSpecifiedBrowser();
        ImageDescriptor overlay = FileSystemImages.getFileSystemImageDescriptor(new File(for_browser.getPath()));
        if (overlay != null) {
            return ImageOverlay.createCornerOverlay(_play_mode.getImageDescriptor(24),overlay);
        } else {
            return _play_mode.getImageDescriptor(24);
        }
    }
    
    private void updateImageDescriptor(Browser for_browser) {
        setImageDescriptor(getImageDescriptor(for_browser));
    }

    @Override
    public void run() {
        BrowserSpecification browser_spec = getBrowserTestcaseSelection().getBrowserSpecification();
        // Without a browser specification there is no browser to drive, so an error dialog is
        // shown and the replayer is left untouched.
        if (browser_spec == null) {
            MessageDialog.open(MessageDialog.ERROR, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), TextFactory.getText("PlayBrowserAction.no_valid_browser.title"), TextFactory.getText("PlayBrowserAction.no_valid_browser.message"), MessageDialog.NONE);
            return;
        }
        final Replayer replayer;
        replayer = Replayer.getInstance();
        replayer.setTestcase(getBrowserTestcaseSelection().getRepository(), getBrowserTestcaseSelection().getTestcase());
        replayer.setBrowserSpecification(browser_spec);
        replayer.setFastMode(false);
        replayer.setReplayMode(ReplayMode.INTERACTIVE);
        replayer.setPlayMode(_play_mode.getReplayMode());
        ThinkTimeGenerator ttg = _play_mode.getThinkTimeGenerator();
        replayer.setThinkTimeGenerator(ttg);
        play();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // A browser selection without a specification leaves the action enabled with its icon
        // cleared, and run then reports the missing browser. With a specification, the icon
        // follows that browser and enablement depends on the mode's accepted app states and a
        // valid real browser selection.
        if (! super.updateSelection(selection))
            return false;
        if (getBrowserTestcaseSelection() == null)
            return false;
        if (getBrowserTestcaseSelection().getBrowserSpecification() != null) {
            updateImageDescriptor(getBrowserTestcaseSelection().getBrowserSpecification().findSpecifiedBrowser());
            return _play_mode.acceptable(AppStateMonitor.getInstance().getState()) && 
                   isCurrentRealBrowserSelectionValid();
        } else {
            setImageDescriptor(null);
            return true;
        }
    }
    
    /**
     * Unlike PlayAction.play this registers no ReplayerListener, so this class shows no dialog
     * when the replay stops; only an IOException from play is reported. Returns whether play
     * returned normally.
     */
    protected final boolean play() { 
        boolean success = false;
        try {
            Replayer.getInstance().play();
            success = true;
        } catch (IOException e) {
            MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error_title"),
                                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error", new Object[] { e.getLocalizedMessage() }));
        }
        return success;
    }
}
