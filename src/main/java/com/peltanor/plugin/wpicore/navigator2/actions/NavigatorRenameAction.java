/*
 * Renames navigator resources through a modal dialog. The action is enabled for a write-enabled
 * selection that offers edit options and is either one resource or consists only of load test
 * results. run opens RenameDialog on the current selection. The dialog prefills a name and may
 * offer to rewrite references in the selection's beneficiaries. On OK it builds one rename
 * operation per editable resource, wraps them in a single AbstractMultipleOperation tied to the
 * navigator undo context, executes that through the workbench history, closes, and requests a
 * refresh.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorRenameOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.operations.AbstractMultipleOperation;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NavigatorRenameAction extends NavigatorSelectionListenerAction {

    public NavigatorRenameAction() {
        super(TextFactory.getText("Rename"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("case_rename.gif"));
    }

    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        // A multi-resource selection passes only when every resource is a load test result. For
        // example, 3 resources that are all results pass, while 3 resources of which 2 are results
        // fail. The size check above also guarantees the dialog's iterator().next() has an
        // element.
        return getNavigatorSelection().getResources().size() > 0 && (getNavigatorSelection().getResources().size() == 1 || getNavigatorSelection()
            .getSelectedLoadtestResults().size() == getNavigatorSelection().getResources().size()) && getNavigatorSelection().offerEditOptions()
            && getNavigatorSelection().selectionIsWriteEnabled();
    }

    @Override
    public void run() {
        RenameDialog dialog = new RenameDialog(PlatformUI.getWorkbench().getModalDialogShellProvider(), getNavigatorSelection());
        dialog.open();
    }

    /**
     * Holds the new-name field and the reference-rewrite checkbox, and reads both only when OK is
     * pressed.
     */
    private class RenameDialog extends Dialog {

        private Text _new_name;

        private Button _rewrite_references;

        /**
         * This is the selection captured when run opened the dialog, and every rename is applied
         * to it.
         */
        private NavigatorSelection _rename_target;

        protected RenameDialog(IShellProvider parentShell, NavigatorSelection rename_target) {
            super(parentShell);
            _rename_target = rename_target;
        }

        public Control createDialogArea(Composite parent) {
            parent = (Composite) super.createDialogArea(parent);
            parent.setLayout(new GridLayout(1, false));

            Label l = new Label(parent, SWT.NONE);
            l.setText(TextFactory.getText("NavigatorRenameAction.description"));
            l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

            _new_name = new Text(parent, SWT.BORDER);
            // With several resources the field starts with the base name that NameManager parses
            // from the first resource's name, and the iteration order of getResources decides
            // which resource is first. A single resource shows its full current name.
            if (_rename_target.getResources().size() > 1) {
                _new_name.setText(NameManager.parseName(_rename_target.getResources().iterator().next().getName()).getBaseName());
            } else {
                _new_name.setText(_rename_target.getResources().iterator().next().getName());
            }
            _new_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
            // The whole prefilled name is selected, so typing replaces it outright.
            _new_name.setSelection(0, _new_name.getText().length());

            _rewrite_references = new Button(parent, SWT.CHECK);
            _rewrite_references.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
            // The checkbox is shown and checked by default only when there are beneficiaries.
            // Otherwise it stays hidden and unselected, so shouldRename returns false.
            if (_rename_target.beneficiaries().size() > 0) {
                _rewrite_references.setText(TextFactory.getText("NavigatorRenameAction.rewrite_references", new Object[] { _rename_target
                    .beneficiaries().summarize(true) }));
                _rewrite_references.setSelection(true);
            } else {
                _rewrite_references.setVisible(false);
            }
            return parent;
        }

        public void okPressed() {
            try {
                ArrayList<IUndoableOperation> targets = new ArrayList<IUndoableOperation>();
                // Resources whose offerEditOptions is false are skipped. Each remaining resource
                // gets an operation with the same new name and the same rewrite flag.
                for (Object o : _rename_target.toList()) {
                    NavigatorResource r = (NavigatorResource) o;
                    if (r.offerEditOptions()) {
                        targets.add(new NavigatorRenameOperation(getNewName(), r, shouldRename()));
                    }
                }
                // The operation label is built from the selection summary, and all per-resource
                // operations run under that one operation.
                AbstractMultipleOperation op = new AbstractMultipleOperation(TextFactory.getText("Rename_X", new Object[] { _rename_target
                    .summarize(true) }), targets);
                // Adding the navigator view undo context makes the rename visible to that view's
                // undo and redo.
                op.addContext(NavigatorUtils.getNavigatorViewUndoContext());
                PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(op, null, null);
            } catch (ExecutionException ee) {
                Debug.log.out("NavigatorRenameAction - ", ee);
            }
            // The dialog closes even when execution threw, because the exception is caught and
            // only logged above. The refresh is requested after closing.
            super.okPressed();
            RefreshManager.getInstance().refreshSoon();
        }

        /**
         * The checkbox state, passed as the third argument to each NavigatorRenameOperation.
         */
        public boolean shouldRename() {
            return _rewrite_references.getSelection();
        }

        public String getNewName() {
            return _new_name.getText();
        }
    }
}
