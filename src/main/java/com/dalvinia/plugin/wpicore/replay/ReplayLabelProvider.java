/*
 * Abstract base label provider for test-case replays that supplies only icons; subclasses add the
 * text. getImage asks the static getImageNameForReplay for a name and loads it from the shared
 * WPImageCache, and elements that are not replays get no image.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class ReplayLabelProvider extends BaseLabelProvider {


    /** Return the icon for a replay; other elements get no icon. */
    public Image getImage(Object element) {

        if (element instanceof HTTPTestCaseReplay) {
            String imagename = getImageNameForReplay((HTTPTestCaseReplay)element);
            if (imagename != null) {
                return WPImageCache.getInstance().getImage(imagename);
            }
        }

        return null;

    }

    /**
     * A null result counts as no error. For example, a replay whose result is absent gets
     * "testcase-readonly.gif", and only a result reporting a serious error gets "error.gif".
     */
    public static String getImageNameForReplay(HTTPTestCaseReplay replay) {

        LoadtestResult result = replay.getResult();
        if (result != null && result.hasSeriousError()) {
            return "error.gif";
        } else {
            return "testcase-readonly.gif";
        }
    }

}
