/*
 * Builds a title-area dialog that offers one or more account actions, each contributing its own
 * input controls, validity rule and OK behaviour. With a single action its control fills the
 * dialog; with several, each sits in an expand bar item, and the expanded item decides which
 * action handles OK. Actions report input changes to a shared validation listener, which enables
 * OK only while the selected action is valid. Actions run portal calls through runPortalOperation,
 * which shows a progress dialog, uses a lazily created unauthenticated client and turns failures
 * into an error message.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.events.SingleExpansionBarSelectionHandler;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AccountActionDialog extends WpiTitleAreaDialog {

    public static int openDemoModeAcceptanceDialog(Shell shell) {
        SystemProperties sysprops = SystemProperties.getInstance();

        // Returns OK without showing anything when portal credentials are already stored or the
        // signup reminder is not yet due.
        if (sysprops.getPortalCredentials() != null) return Window.OK;
        if (!sysprops.isTimeToRemindForPortalAccountSignup()) return Window.OK;

        // This dialog includes RemindLaterAction, so no Cancel button is created; the returned
        // code comes from the dialog once the user finishes with it.
        return new AccountActionDialog(shell,
                TextFactory.getText("AccountActionDialog.message.demo"), new NewAccountAction(false),
                new ReuseAccountAction(), new RemindLaterAction()
        ).open();
    }

    public static int openAccountRequiredForDemoExtensionDialog(Shell shell) {
        SystemProperties sysprops = SystemProperties.getInstance();
        if (sysprops.getPortalCredentials() != null) return Window.OK;

        // NewAccountAction(true) makes a new registration wait for account confirmation before
        // this dialog reports its result.
        return new AccountActionDialog(shell,
                TextFactory.getText("AccountActionDialog.message.demo"), new NewAccountAction(true),
                new ReuseAccountAction()
        ).open();
    }

    /**
     * Returns the dialog unopened; with a single action it shows that action's control directly,
     * without an expand bar.
     */
    public static AccountActionDialog createProModeRegistrationDialog(Shell shell) {
        return new AccountActionDialog(shell,
                TextFactory.getText("AccountActionDialog.message.pro"), new ReuseAccountAction());
    }

    private final Action[] _actions;
    private int _initial_action;

    private PortalServiceDatabase _portal_client;

    private AccountActionDialog(Shell shell, String message, Action...actions) {
        super(shell);
        this._actions = actions;
        // Each action needs its dialog reference before closeDialog() can be used.
        for (Action a : _actions) a.setDialog(this);
        setDefaultMessage(message);
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // Returning null means the dialog's size and position are not saved between openings.
        return null;
    }

    @Override
    protected Control createDialogAreaControl(Composite parent) {
        ValidationListener updater = new ValidationListener();
        if (_actions.length == 1) {
            Action a = _actions[0];
            a.addValidationListener(updater);
            return a.createControl(parent);
        }
        // Several actions share one expand bar; SingleExpansionBarSelectionHandler tracks the
        // expanded item, which getSelectedAction() reads back.
        ExpandBar expander = new ExpandBar(parent, SWT.NONE);
        for (Action a: _actions) {
            ExpandItem item = new ExpandItem(expander, SWT.NONE);
            item.setText(a.getTitle());

            Control ctrl = a.createControl(expander);
            item.setControl(ctrl);

            // Expand bars do not size their items automatically.
            Point size = ctrl.computeSize(WIDTH_HINT, SWT.DEFAULT);
            item.setHeight(size.y);
            // The action stored as item data is how getSelectedAction() maps the expanded item
            // back to its action.
            item.setData(a);
            a.addValidationListener(updater);
        }

        _expansion_handler.attachTo(expander);
        // _initial_action defaults to 0, so the first action starts expanded unless
        // setInitiallySelectedAction() ran before the controls were built.
        _expansion_handler.setExpandedItem(expander.getItem(_initial_action));

        expander.addExpandListener(updater);

        return expander;
    }

    private Action getSelectedAction() {
        if (_actions.length == 1) return _actions[0];

        // With several actions, null means no item is currently expanded.
        ExpandItem item = _expansion_handler.getExpandedItem();
        if (item == null) return null;
        return (Action) item.getData();
    }

    private void setInitiallySelectedAction(int action) {
        // Accepts indexes 0 to length minus 1; with three actions, 3 throws.
        if (action < 0 || action >= _actions.length) throw new IndexOutOfBoundsException(Integer.toString(action));
        this._initial_action = action;
    }

    void updateValidationState() {
        Action selected_action = getSelectedAction();
        // OK is enabled only when an action is selected and that action reports valid input.
        boolean valid = selected_action != null && selected_action.isValid();

        setOkEnabled(valid);
    }

    @Override
    protected void setInitialButtonState() {
        super.setInitialButtonState();
        // Applies the validation state right after the buttons exist, so OK starts disabled until
        // the input is valid.
        updateValidationState();
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Returning null here skips creating the Cancel button.
        if (id == Window.CANCEL && !showCancelButton()) return null;

        return super.createButton(parent, id, label, defaultButton);
    }

    private boolean showCancelButton() {
        // Any RemindLaterAction among the actions hides Cancel.
        for (Action a : _actions) if (a instanceof RemindLaterAction) return false;
        return true;
    }

    @Override
    protected void okPressed() {
        Action selection = getSelectedAction();
        // The dialog closes with OK only when the action returns true; a false return keeps it
        // open, or lets the action close it and set the code itself.
        if (selection.okPressed(this)) super.okPressed();
        return;
    }

    @Override
    protected Shell getParentShell() {
        // Redeclared in this package so that actions in the same package can call it.
        return super.getParentShell();
    }

    @Override
    protected void setReturnCode(int code) {
        // Redeclared in this package so that actions can set the result themselves, as
        // closeDialog() and NewAccountAction do.
        super.setReturnCode(code);
    }

    /**
     * This method is used by {@link Action} implementations to fetch an unauthenticated portal client.
     */
    public synchronized PortalServiceDatabase getPortalClient() throws MalformedURLException {
        // Created on first use and reused afterwards; synchronized because runPortalOperation
        // calls it from the progress dialog's worker thread.
        if (_portal_client == null) _portal_client = PortalClientFactory.createUnauthenticatedConnection();
        return _portal_client;
    }

    /**
     * Returns the cached client without creating one, so it is null until getPortalClient() has
     * run.
     */
    public synchronized PortalServiceDatabase peekPortalClient() {
        return _portal_client;
    }

    <R> R runPortalOperation(final PortalOperation<R> op) {
        // Carries the result from the worker thread back to the caller; it stays null when the
        // operation fails.
        final AtomicReference<R> result = new AtomicReference<R>();

        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
            // Runs the operation in a separate thread with cancellation disabled, while the
            // progress dialog blocks this dialog.
            dialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(TextFactory.getText("AccountActionDialog.task.progress"), IProgressMonitor.UNKNOWN);
                    try {
                        PortalServiceDatabase db = getPortalClient();
                        result.set(op.runPortalOperation(db));
                    } catch (Exception ex) {
                        // Any exception, including a malformed portal URL, is wrapped so that
                        // run() rethrows it as InvocationTargetException to the catch below.
                        throw new InvocationTargetException(ex);
                    }
                    monitor.done();
                }
            });
            restoreDefaultMessage();
        } catch (InterruptedException ie) {
            Debug.log.out("AccountActionDialog - user cancelled portal operation", ie);
            restoreDefaultMessage();
        } catch (InvocationTargetException ite) {
            Debug.log.out("AccountActionDialog - error running portal operation", ite);
            // Failure shows a message built from the exception and leaves the dialog open; the
            // method then returns null.
            setErrorMessage(TextFactory.getText("AccountActionDialog.task.failed", 
                    new Object[] {ExceptionUtils.getMessageForUser(ite)}));
        }
        // Callers receive null both on failure and when the operation itself returned null.
        return result.get();
    }

    /**
     * Funnels expand and collapse events and action input changes into one revalidation of the OK
     * button.
     */
    private class ValidationListener implements ExpandListener, ActionValidationListener {

        ValidationListener() {}

        public void itemCollapsed(ExpandEvent e) {
            updateValidationState();
        }

        public void itemExpanded(ExpandEvent e) {
            updateValidationState();
        }

        public void validationChanged(Action action) {
            updateValidationState();
        }
    }

    /**
     * Base type for a single choice in the dialog: a titled control, a validity check and an OK
     * handler that returns true when the dialog may close with OK.
     */
    public static abstract class Action {
        private final String _title;
        private Listener _validation_changed_dispatcher;
        private AccountActionDialog _dialog;

        Action(String title) {
            this._title = title;
        }

        public String getTitle() {
            return _title;
        }

        protected abstract boolean isValid();
        protected abstract Control createControl(Composite parent);
        protected abstract boolean okPressed(AccountActionDialog dialog);

        /**
         * Adds a label and a text field as two cells of the parent's grid; the label argument is a
         * text key resolved through TextFactory, and each edit triggers revalidation.
         */
        protected Text createTextBlock(Composite parent, String label, int txtstyle) {
            Label lbl = new Label(parent, SWT.NONE);
            lbl.setText(TextFactory.getText(label));
            lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

            Text content = new Text(parent, txtstyle);
            content.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            content.addListener(SWT.Modify, createValidationChangedDispatcher());

            return content;
        }

        public void addValidationListener(ActionValidationListener listener) {
            // Null listeners are rejected here, because fireValidationChanged() calls every entry.
            Assert.isNotNull(listener);
            _listeners = ArrayUtils.addTo(_listeners, listener);
        }
        public void removeValidationListener(ActionValidationListener listener) {
            _listeners = ArrayUtils.removeFrom(_listeners, listener);
        }

        protected Listener createValidationChangedDispatcher() {
            // One dispatcher is created lazily and shared by every field of this action.
            if (_validation_changed_dispatcher == null) _validation_changed_dispatcher = new Listener() {
                public void handleEvent(Event event) {
                    fireValidationChanged();
                }
            };
            return _validation_changed_dispatcher;
        }

        protected void fireValidationChanged() {
            for (ActionValidationListener listener : _listeners) listener.validationChanged(this);
        }

        void setDialog(AccountActionDialog dialog) {
            _dialog = dialog;
        }

        /**
         * Needs setDialog() to have run first, which the dialog constructor does for each action.
         */
        protected void closeDialog(int result) {
            _dialog.close();
            _dialog.setReturnCode(result);
        }

        private ActionValidationListener[] _listeners = new ActionValidationListener[0];
    }

    private SingleExpansionBarSelectionHandler _expansion_handler = new SingleExpansionBarSelectionHandler();

    /**
     * Width used to compute each expand item's height, so wrapped content gets the right height.
     */
    private static final int WIDTH_HINT = 500;
}
