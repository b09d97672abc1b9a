/*
 * Supplies the five InteractivePlayMode variants used by the play actions. Each factory call
 * returns a new anonymous instance pairing a think time generator, a PlayMode for the Replayer, a
 * localized label, an icon from WPImageCache and the app states in which it may start. Four modes
 * are accepted only when the app is idle or the replay is paused; the no-think-time mode is also
 * accepted in the REPLAYING_THINKING state. Each getThinkTimeGenerator call builds a new
 * generator.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.replay.CappedTTG;
import com.webperfcenter.trainer.model.replay.RecordedTTG;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import org.eclipse.jface.resource.ImageDescriptor;

public class PlayModes {

    /**
     * The limit is read from SystemProperties on every getThinkTimeGenerator call, so a changed
     * setting affects the next play without rebuilding the mode. With the limit disabled this mode
     * paces exactly like playWithRecordedThinkTime.
     */
    public static InteractivePlayMode playWithLimitedThinkTime() {
        return new InteractivePlayMode() {

                @Override
                public ThinkTimeGenerator getThinkTimeGenerator() {
                    SystemProperties sysprops = SystemProperties.getInstance();
                    return sysprops.getReplayMaxThinkTimeEnabled() ? new CappedTTG(sysprops.getReplayMaxThinkTime()) : new RecordedTTG();
                }

                @Override
                public PlayMode getReplayMode() {
                    return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
                }

                @Override
                public String getName() {
                    return TextFactory.getText("PlayAction.play");
                }

                @Override
                public ImageDescriptor getImageDescriptor(int size) {
                    return WPImageCache.getInstance().getImageDescriptor(size,"replay.png");
                }

                @Override
                public boolean acceptable(AppState state) {
                    return (state == AppState.IDLE ||
                            state == AppState.REPLAYING_PAUSED);
                }
            };
    }

    /**
     * Full interactive replay with every think time capped at no delay; being the only mode
     * accepted in REPLAYING_THINKING, actions using it stay enabled while a replay is in that
     * state.
     */
    public static InteractivePlayMode playWithoutThinkTime() {
        return new InteractivePlayMode() {

                @Override
                public ThinkTimeGenerator getThinkTimeGenerator() {
                    return new CappedTTG(Duration.NO_DELAY);
                }

                @Override
                public PlayMode getReplayMode() {
                    return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
                }

                @Override
                public String getName() {
                    return TextFactory.getText("PlayAction.play_fast");
                }

                @Override
                public ImageDescriptor getImageDescriptor(int size) {
                    return WPImageCache.getInstance().getImageDescriptor(size,"replay-without-think-time.png");
                }

                @Override
                public boolean acceptable(AppState state) {
                    return (state == AppState.IDLE ||
                        state == AppState.REPLAYING_PAUSED ||
                        state == AppState.REPLAYING_THINKING);
                }
            };
    }

    /**
     * No delay, SINGLE_PAGE play mode, and the same idle-or-paused states as the full replay
     * modes.
     */
    public static InteractivePlayMode playNextPage() {
        return new InteractivePlayMode() {

                @Override
                public ThinkTimeGenerator getThinkTimeGenerator() {
                    return new CappedTTG(Duration.NO_DELAY);
                }

                @Override
                public PlayMode getReplayMode() {
                    return PlayMode.SINGLE_PAGE;
                }

                @Override
                public String getName() {
                    return TextFactory.getText("PlayAction.play_next_page");
                }
                
                @Override
                public ImageDescriptor getImageDescriptor(int size) {
                    return WPImageCache.getInstance().getImageDescriptor(size,"replay-next-page.png");
                }

                @Override
                public boolean acceptable(AppState state) {
                    return (state == AppState.IDLE ||
                            state == AppState.REPLAYING_PAUSED);
                }
            };
    }

    /**
     * Differs from playNextPage only in the SINGLE_URL play mode, its label and its icon.
     */
    public static InteractivePlayMode playNextTransaction() {
        return new InteractivePlayMode() {

                @Override
                public ThinkTimeGenerator getThinkTimeGenerator() {
                    return new CappedTTG(Duration.NO_DELAY);
                }

                @Override
                public PlayMode getReplayMode() {
                    return PlayMode.SINGLE_URL;
                }

                @Override
                public String getName() {
                    return TextFactory.getText("PlayAction.play_next_transaction");
                }

                @Override
                public ImageDescriptor getImageDescriptor(int size) {
                    return WPImageCache.getInstance().getImageDescriptor(size,"replay-next-url.png");
                }

                @Override
                public boolean acceptable(AppState state) {
                    return (state == AppState.IDLE ||
                            state == AppState.REPLAYING_PAUSED);
                }
            };
    }

    /**
     * Always uses recorded think times whatever the cap property says. It shares replay.png with
     * playWithLimitedThinkTime, so only the label tells them apart, and that label is also the key
     * PlayBrowserMultiActionFactory stores for the remembered mode.
     */
    public static InteractivePlayMode playWithRecordedThinkTime() {
        return new InteractivePlayMode() {

                @Override
                public ThinkTimeGenerator getThinkTimeGenerator() {
                    return new RecordedTTG();
                }

                @Override
                public PlayMode getReplayMode() {
                    return PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
                }

                @Override
                public String getName() {
                    return TextFactory.getText("PlayAction.play_actual");
                }

                @Override
                public ImageDescriptor getImageDescriptor(int size) {
                    return WPImageCache.getInstance().getImageDescriptor(size,"replay.png");
                }

                @Override
                public boolean acceptable(AppState state) {
                    return (state == AppState.IDLE ||
                            state == AppState.REPLAYING_PAUSED);
                }
            };
    }


}
