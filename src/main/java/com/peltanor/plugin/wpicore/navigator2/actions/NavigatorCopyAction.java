/*
 * Copies the selected navigator resources to the system clipboard. Each resource supplies its own
 * Serializable copy, and the collected copies go on the clipboard together as one array under the
 * shared NAVIGATOR_TRANSFER format. The action is enabled only when the selection offers edit
 * options and is write-enabled.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.swt.WPImageCache;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;

public class NavigatorCopyAction extends NavigatorSelectionListenerAction
{

    public NavigatorCopyAction()
    {
        super(TextFactory.getText("Copy")); //$NON-NLS-1$
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("copy.gif")); //$NON-NLS-1$
    }

    
    @Override
    public boolean updateSelection(IStructuredSelection selection)
    {
        if (! super.updateSelection(selection))
        { return false; }
        
        return (getNavigatorSelection().offerEditOptions() &&
                getNavigatorSelection().selectionIsWriteEnabled());
    }


    @SuppressWarnings("unchecked")
    public void run()
    {
        ArrayList<Serializable> copyable_things = new ArrayList<Serializable>();
        // Resources whose getCopy returns null are skipped, so the clipboard array may be shorter
        // than the selection, or empty.
        for (Object o : getNavigatorSelection().getResources())
        {
            NavigatorResource item = (NavigatorResource)o;
            Serializable thing = item.getCopy();
            if (thing != null)
            { copyable_things.add(thing); }
        }
                
        Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
        // The whole array is a single clipboard datum for the one transfer type, so a reader gets
        // all copies as one object.
        clipboard.setContents(new Object[]{copyable_things.toArray()}, 
                new Transfer[] {NAVIGATOR_TRANSFER});
        // The SWT Clipboard holds native resources, so it is disposed as soon as the contents are
        // set.
        clipboard.dispose();
    }

    /**
     * This single static instance, typed to Serializable, names the clipboard format that run
     * writes.
     */
    public static final ObjectTransfer NAVIGATOR_TRANSFER = new ObjectTransfer(Serializable.class);
}
