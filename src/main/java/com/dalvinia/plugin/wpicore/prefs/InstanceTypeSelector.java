/*
 * Wraps a read-only JFace combo viewer that lists every value of the AWS SDK InstanceType enum,
 * and converts between the viewer's structured selection and a single InstanceType.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.amazonaws.services.ec2.model.InstanceType;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Read-only combo box offering all known EC2 instance types.
 */
class InstanceTypeSelector {
    InstanceTypeSelector (Composite parent) {
        _viewer = new ComboViewer (parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new LabelProvider());

        // The enum array is the input, so ArrayContentProvider shows each constant and the default
        // LabelProvider labels it with toString().
        _viewer.setInput (InstanceType.values());
    }


    public InstanceType getSelectedType () {
        // Returns null when nothing is selected or the selection is not a structured one holding
        // an InstanceType; otherwise it returns the first selected element.
        ISelection sel = _viewer.getSelection();
        if (!(sel instanceof IStructuredSelection)) {
            return null;
        }

        Object obj = ((IStructuredSelection) sel).getFirstElement();
        if (!(obj instanceof InstanceType)) {
            return null;
        }

        return (InstanceType) obj;
    }

    public void setSelectedType (InstanceType type) {
        IStructuredSelection sel;
        // A null type clears the combo rather than building a selection around null.
        if (type == null) {
            sel = StructuredSelection.EMPTY;
        } else {
            sel = new StructuredSelection(type);
        }
        _viewer.setSelection(sel);
    }


    public Control getControl () {
        return _viewer.getControl();
    }

    private final ComboViewer _viewer;
}
