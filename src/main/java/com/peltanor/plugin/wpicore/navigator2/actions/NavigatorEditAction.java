/*
 * Opens the navigator selection with one kind of editor or report, fixed by the OpenWith value
 * given at construction. On each selection change, the menu text and icon are rebuilt from a
 * summary of the selection and that kind. The action is then enabled only if some selected item
 * can be opened that way, and run passes the selection and the kind to Navigator2.open.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NavigatorEditAction extends NavigatorSelectionListenerAction
{
    public NavigatorEditAction(NavigatorResource.OpenWith open_with)
    {
        super(TextFactory.getText("Open")); //$NON-NLS-1$
        _open_with = open_with;
    }

    
    public void run()
    {
        Navigator2.open(getNavigatorSelection(), _open_with);
    }
    
    
    /**
     * Starts from the generic Open_X text with no image; each listed OpenWith value picks an icon,
     * and some also replace the text. For example, LOADTEST_RESULTS yields the
     * Open_X_As_Loadtest_Report text with report.gif, while DATASET_EDITOR keeps Open_X and uses
     * dataset.gif.
     */
    private void updateNameAndImage()
    {
        String summary = getNavigatorSelection().summarize(true);

        String name = TextFactory.getText("Open_X", new Object[] {summary}); //$NON-NLS-1$
        ImageDescriptor image = null;
        // A null OpenWith skips the switch, since switching on a null enum throws. The action then
        // shows plain Open_X text and no image.
        if (_open_with != null)
        {
            switch (_open_with)
            {
                case LOAD_PROFILE_EDITOR:
                    image = WPImageCache.getInstance().getImageDescriptor("loadtest-config.gif"); //$NON-NLS-1$
                    break;
                // The browser testcase editor and the ordinary testcase editor share the same
                // icon.
                case BROWSER_TESTCASE_EDITOR:
                    image = WPImageCache.getInstance().getImageDescriptor("testcase.gif"); //$NON-NLS-1$
                    break;
                case TESTCASE_EDITOR:
                    image = WPImageCache.getInstance().getImageDescriptor("testcase.gif"); //$NON-NLS-1$
                    break;
                case DATASET_EDITOR:
                    image = WPImageCache.getInstance().getImageDescriptor("dataset.gif"); //$NON-NLS-1$
                    break;
                case LOADTEST_EDITOR:
                    name = TextFactory.getText("Open_X_As_Loadtest_Results", new Object[] {summary}); //$NON-NLS-1$
                    image = WPImageCache.getInstance().getImageDescriptor("loadtest.gif"); //$NON-NLS-1$
                    break;
                case BASELINE_REPORT:
                    name = TextFactory.getText("Open_X_As_Baseline_Report", new Object[] {summary}); //$NON-NLS-1$
                    image = WPImageCache.getInstance().getImageDescriptor("report.gif"); //$NON-NLS-1$
                    break;
                case TESTCASE_REPORT:
                    name = TextFactory.getText("Open_X_As_Testcase_Report", new Object[] {summary}); //$NON-NLS-1$
                    image = WPImageCache.getInstance().getImageDescriptor("report.gif"); //$NON-NLS-1$
                    break;
                case LOADTEST_RESULTS:
                    name = TextFactory.getText("Open_X_As_Loadtest_Report", new Object[] {summary}); //$NON-NLS-1$
                    image = WPImageCache.getInstance().getImageDescriptor("report.gif"); //$NON-NLS-1$
                    break;
                case REPORT_CONVENIENCE:
                    image = WPImageCache.getInstance().getImageDescriptor("report.gif"); //$NON-NLS-1$
                    break;
            }
        }
        
        // Text and image are both overwritten on every call, so a null image clears any earlier
        // icon.
        setText(name);
        setImageDescriptor(image);
    }

    
    /**
     * The label is refreshed before enablement is decided, so the text follows the selection even
     * when the action ends up disabled.
     */
    protected boolean updateSelection(IStructuredSelection selection)
    {
        updateNameAndImage();

        // Enabled when at least one selected item can be opened with this kind. A null kind is
        // passed to getOpenableWith as it is.
        return getNavigatorSelection().getOpenableWith(_open_with).size() > 0;
    }

    
    /**
     * Set once in the constructor, and may be null.
     */
    private NavigatorResource.OpenWith _open_with;

}
