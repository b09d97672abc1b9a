/*
 * A drop-down toolbar action whose menu offers three tools: a bandwidth test, a repository cleanup
 * and a DNS lookup. Each tool is a launcher delegate wrapped in an Action. _delegates and _actions
 * are parallel arrays, and their orders must match because selectionChanged pairs them by index.
 * Workbench calls to init, selectionChanged and dispose are forwarded to the delegates.
 * init(IAction) makes this object the menu creator, so the drop-down is filled by populateMenu.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.jface.DropDownSelectionAction;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizard;
import com.dalvinia.plugin.wpicore.wizards.bandwidthtest.BandwidthTestWizardLauncher;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 *  Drop-down Tools menu.  
 */
public class ToolsMenuAction extends DropDownSelectionAction {

    public ToolsMenuAction() {
        BandwidthTestWizardLauncher bandwidthitem = new BandwidthTestWizardLauncher();
        CleanupWizardLauncher cleanupitem = new CleanupWizardLauncher();
        DNSLookupLauncher dns_lookup_item = new DNSLookupLauncher();
        
        // This order must match the _actions array below.
        _delegates = new IActionDelegate[] {bandwidthitem, cleanupitem, dns_lookup_item};
        
        WPImageCache images = WPImageCache.getInstance();
        
        Action bandwidthaction = new ActionDelegateWrapper(bandwidthitem);
        bandwidthaction.setText(BandwidthTestWizard.TITLE);
        // Only the bandwidth entry gets an icon; the other two entries show text only.
        bandwidthaction.setImageDescriptor(images.getImageDescriptor("BandwidthWizard.png")); //$NON-NLS-1$
        
        Action cleanupaction = new ActionDelegateWrapper(cleanupitem);
        cleanupaction.setText(TextFactory.getText("Cleanup_Repo")); //$NON-NLS-1$
        
        Action dns_lookup_action = new ActionDelegateWrapper(dns_lookup_item);
        dns_lookup_action.setText(TextFactory.getText("DNS_Lookup")); //$NON-NLS-1$
        
        _actions = new IAction[] {bandwidthaction, cleanupaction, dns_lookup_action};
    }
    
    
    protected void populateMenu(Menu menu) {
        for (IAction action : _actions) {
            // An index of -1 appends each item, so the menu follows the array order.
            new ActionContributionItem(action).fill(menu, -1);
        }
    }
    
    
    public void init(IWorkbenchWindow window) {
        for (IActionDelegate delegate: _delegates) {
            // Only delegates that implement the window delegate interface receive the workbench
            // window.
            if (delegate instanceof IWorkbenchWindowActionDelegate) {
                ((IWorkbenchWindowActionDelegate) delegate).init(window);
            }
        }
    }
    
    
    public void selectionChanged(IAction action, ISelection selection) {
        for (int index = 0; index < _delegates.length; ++index) {
            // Each delegate is given its own wrapping action, not the drop-down's action
            // parameter.
            _delegates[index].selectionChanged(_actions[index], selection);
        }
    }
    
    
    public void init(IAction action) {
        // This makes the action show the drop-down menu that populateMenu builds.
        action.setMenuCreator(this);
    }
    
    
    public void dispose() {
        super.dispose();
        for (IActionDelegate delegate: _delegates) {
            // IActionDelegate2 is checked first, so a delegate implementing both interfaces is
            // disposed only once.
            if (delegate instanceof IActionDelegate2) {
                ((IActionDelegate2) delegate).dispose();
            } else if (delegate instanceof IWorkbenchWindowActionDelegate) {
                ((IWorkbenchWindowActionDelegate) delegate).dispose();
            }
        }
    }
    
    
    private final IActionDelegate[] _delegates;
    private final IAction[] _actions;
    
}
