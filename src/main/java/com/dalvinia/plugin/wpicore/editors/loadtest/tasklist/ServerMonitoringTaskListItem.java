/*
 * Shows one task-list row reporting how many server monitor configurations are enabled, with an
 * Add link that opens the Servers view and then the add-monitor dialog. The row reads its count
 * straight from ServerMonitorConfigurationManager rather than from the load profile, so setProfile
 * does nothing. It draws itself once during construction and again whenever the manager fires a
 * configuration event through the asynchronous refresh proxy.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.tasklist;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.view.servers.ServerMonitorAddDialog;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.async.AsyncRefreshProxy;
import com.dalvinia.util.ListenerManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ServerMonitoringTaskListItem implements ProfileTaskListElement {
    public ServerMonitoringTaskListItem(Composite comp) {
        _control = new Composite(comp, SWT.NONE);
        _control.setLayout(new RowLayout(SWT.HORIZONTAL));

        _check_icon = new Label(_control, SWT.NONE);
        _server_count = new Label(_control, SWT.NONE);

        _add_link = new Link(_control, SWT.NONE);
        _add_link.setText("<a>" + TextFactory.getText("Add...") + "</a>");
        _add_link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // The view is shown first so the dialog opens over it; the dialog still opens if
                // showing the view failed or was skipped.
                openServersView();
                Shell shell = ((Control)evt.widget).getShell();
                ServerMonitorAddDialog.open(shell);
            }

            // Returns quietly when there is no active workbench window or no active page, leaving
            // the caller to open the dialog anyway.
            private void openServersView() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null)
                    return;

                IWorkbenchPage page = window.getActivePage();
                if (page == null)
                    return;

                try {
                    // VIEW_VISIBLE makes the view visible without activating it.
                    page.showView("com.dalvinia.plugin.wpicore.view.servers.ServersView", null, IWorkbenchPage.VIEW_VISIBLE);
                } catch (PartInitException pie) {
                    // A failed view open is only logged; the exception does not stop the add
                    // dialog that follows.
                    Debug.log.out("ServerMonitoringTaskListItem$listener.openServersView - unable to initialize view:", pie);
                }
            }
        });

        // The registration is tied to _control, and every configuration event leads to a full
        // updateLabel.
        AsyncRefreshProxy.registerAsyncListenerUntilDisposed(_control,
                new RefreshManager.Refreshable() {
                    @Override
                    public void refreshNow() {
                        updateLabel();
                    }
                }, (ListenerManager) ServerMonitorConfigurationManager.INSTANCE, ServerMonitorConfigurationListener.class);

        // Drawn at once because, unlike the engine row, this row needs no profile;
        // _re_layout_target is still null here, so no layout is requested.
        updateLabel();

        _re_layout_target = _control;
    }

    /**
     * Picks icon and text by the enabled count: 0 gives the warning icon and the no-servers text,
     * 1 gives the info icon and a singular text, and any other value, for example 3, gives the
     * info icon with the count inserted.
     */
    void updateLabel() {
        int servers_monitored = ServerMonitorConfigurationManager.INSTANCE.getNumberEnabledConfigurations();
        String image = "IMG_OBJS_INFO_TSK"; //$NON-NLS-1$
        String message;

        switch (servers_monitored) {
            case 0:
                image = "IMG_OBJS_WARN_TSK"; //$NON-NLS-1$
                message = TextFactory.getText("ServerMonitoringChecklistItem.noservers");
                break;
            case 1:
                message = TextFactory.getText("ServerMonitoringChecklistItem.with_one_server");
                break;
            default:
                message = TextFactory.getText("ServerMonitoringChecklistItem.with_servers",
                        new Object[] { Integer.valueOf(servers_monitored) });
                break;
        }

        // The image names are workbench shared-image keys, unlike the engine row, which loads
        // images from its file-based cache.
        _check_icon.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(image));

        _server_count.setText(message);

        // Same relayout as the engine row: the target lays out only the two labels that may have
        // changed.
        if (_re_layout_target != null) {
            _re_layout_target.layout(new Control[] { _check_icon, _server_count });
        }
    }

    @Override
    public void setRelayoutTarget(Composite comp) {
        _re_layout_target = comp;
    }

    /**
     * This component ignores the profile
     */
    @Override
    public void setProfile(LoadProfile profile, boolean readonly) {
        // Nothing to do
    }

    /**
     * Gets the SWT Composite control of this item
     */
    @Override
    public Control getControl() { return _control; }

    /**
     * Null until the constructor's last line; setRelayoutTarget may later point it at a larger
     * container.
     */
    private Composite _re_layout_target;

    private final Label _check_icon;
    private final Label _server_count;
    private final Link _add_link;
    private final Composite _control;

}
