package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.server.distributions.UserDistributors;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Configuration widget for controlling the user distribution.
 *
 */
public class UserDistributorPicker {

    /** Current combo. Is null if createControl has not been called. */
    private Combo _combo;

    /**
     * Create a combo box allowing the user to pick the user distributor.
     * Keeps itself and {@link LoadtestController} in sync.
     */
    public Control createControl(final Composite parent) {
        // Read-only means no typed text can be entered, so the selection index is always 0 to 2,
        // or -1 when nothing is selected.
        _combo = new Combo(parent, SWT.NONE | SWT.READ_ONLY);
        // The order of these three entries must match the index mapping in getIndex and setIndex.
        _combo.add(TextFactory.getText("UserDistributionPicker.capacity_aware")); //$NON-NLS-1$
        _combo.add(TextFactory.getText("UserDistributionPicker.capacity_oblivious")); //$NON-NLS-1$
        _combo.add(TextFactory.getText("UserDistributionPicker.even_distribution_safe")); //$NON-NLS-1$
        // The initial selection comes from the controller. An unrecognized distributor throws
        // IllegalStateException, and the control is not returned.
        _combo.select(UserDistributorPicker.getIndex());
        /*
         * Stores any updated value in the loadtest controller.
         */
        _combo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // An index of -1 from an empty selection is ignored by setIndex.
                UserDistributorPicker.setIndex(_combo.getSelectionIndex());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Ignore.
            }
        });
        return _combo;
    }

    /**
     * Retrieves current user distributor value from {@link LoadtestController} and turns it
     * into a combo index.
     * @return Combo index.
     * @throws IllegalStateException If the current distributor is not recognized.
     */
    private static int getIndex() {
        switch (LoadtestController.getInstance().getUserDistributor()) {
        case PROPORTIONAL_TO_CAPACITY:
            return 0;
        case EQUAL_DISTRIBUTION_UNSAFE:
            return 1;
        case EQUAL_DISTRIBUTION_SAFE:
            return 2;
        default:
            throw new IllegalStateException("Not a recognized user distributor."); //$NON-NLS-1$
        }
    }

    /**
     * Modifies the user distributor used by the loadtest controller.
     * @param index Index at which the chosen user distributor is found in the combo box.
     */
    private static void setIndex(final int index) {
        UserDistributors distributor = null;
        switch (index) {
        case 0:
            distributor = UserDistributors.PROPORTIONAL_TO_CAPACITY;
            break;
        case 1:
            distributor = UserDistributors.EQUAL_DISTRIBUTION_UNSAFE;
            break;
        case 2:
            distributor = UserDistributors.EQUAL_DISTRIBUTION_SAFE;
            break;
        }
        // An index outside 0 to 2 leaves both the controller and the current distributor
        // unchanged.
        if (distributor != null) {
            LoadtestController.getInstance().setUserDistributor(
                distributor);
            // The controller and the global current distributor are both set, so they stay the
            // same.
            UserDistributors.setCurrentUserDistributor(distributor);
        }
    }
}
