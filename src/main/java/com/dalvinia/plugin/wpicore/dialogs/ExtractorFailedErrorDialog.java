/*
 * Builds an error dialog that shows why an extraction failed, an optional embedded comparison, and
 * troubleshooting options, and it lets the user move that comparison into a full compare editor.
 * The comparison input is created lazily from the error context and cached in one field. The
 * dialog area and the button bar both read that field, so the embedded view and the "open
 * comparison" button appear together or not at all. Showing the comparison activates a fault-log
 * feature, and close() deactivates it.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.analyzer.FeatureFaultLog.Feature;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry.CompareInputWrapper;
import com.dalvinia.plugin.wpicore.dialogs.TroubleshootingAndSupportOptions.Option;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.util.DetailedError;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog for showing more extraction information in an ERROR dialog.
 * This dialog shows information about how to fix the problem, too.
 * <br><br>
 * This shows a compare view (if possible) and some helpful info.
 */
public class ExtractorFailedErrorDialog extends DetailedErrorDialog {
    /**
     * The context may be null. In that case no comparison is built and the support wizard gets no
     * root testcase. RESIZE is added so the user can enlarge the embedded compare view.
     */
    public ExtractorFailedErrorDialog(Shell parentShell, DetailedError error, ErrorSelection context) {
        super(parentShell, error);
        _error_context = context;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected Control createDialogArea(Composite parent) {
        Control ctrl = createErrorDetailControl(parent);
        ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return ctrl;
    }

    /**
     * The parameter is replaced by a new one-column composite, so every child, and the disposal of
     * the heading font, belongs to it. The 450 width hint gives the wrapping description label a
     * width to wrap at.
     */
    private Control createErrorDetailControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout());
        GridDataFactory gdf = GridDataFactory.fillDefaults()
                                             .hint(450, -1)
                                             .grab(true, false);

        gdf.applyTo(createHeading(parent, "DetailedErrorDialog.reason"));
        gdf.applyTo(createInfo(parent, _error.getDetailedDescription()));

        CompareInputWrapper inputwrapper = getCompareInput();

        if (inputwrapper != null) {
            CompareEditorInput compareinput = inputwrapper.getEditorInput();

            // The feature is marked active before the comparison is computed. The computation runs
            // on the UI thread and cannot be cancelled. If it fails or is interrupted, it is only
            // logged, and the dialog still shows the heading, the description and the options.
            try {
                FeatureFaultLog.featureActivated(Feature.EMBEDDED_CONTENT_COMPARE);
                PlatformUI.getWorkbench().getProgressService().run(false, false, compareinput);
                Control compare_control = compareinput.createContents(parent);

                GridData data = gdf.create();

                // Only the compare view grabs extra vertical space, so resizing the dialog grows
                // the comparison, which starts at 300 pixels high, and leaves the labels alone.
                data.grabExcessVerticalSpace = true;
                data.heightHint = 300;
                compare_control.setLayoutData(data);
            } catch (InvocationTargetException ite) {
                Debug.log.out("ExtractorFailedErrorDialog - unable to open comparison:", ite);
            } catch (InterruptedException ie) {
                Debug.log.out("ExtractorFailedErrorDialog - interrupted while generating comparison:", ie);
            }
        }

        TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(parent);

        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        setupOptionsWidget(options);

        return parent;
    }

    /**
     * @see com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog#setupOptionsWidget(com.dalvinia.plugin.wpicore.dialogs.TroubleshootingAndSupportOptions)
     */
    protected void setupOptionsWidget(TroubleshootingAndSupportOptions options) {
        // Choosing the manual option opens a fixed help context about testcase configuration, not
        // help specific to this error.
        Option read_manual = options.createReadManualOption();

        read_manual.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                PlatformUI.getWorkbench()
                          .getHelpSystem()
                          .displayHelp("com.dalvinia.analyzer.help.testcase_config");
            }
        });

        options.createSupportWizardOption(_error.getLongDescription(),
                                          _error.getDetailedDescription(),
                                          (_error_context != null) ? _error_context.getRootTestcase() : null, true);
        options.createCommonOptions();
    }

    @Override
    public boolean close() {
        // The feature is deactivated after the dialog has closed. This happens on every close,
        // whether or not a comparison was shown.
        boolean result = super.close();
        FeatureFaultLog.featureDeactivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);
        return result;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        CompareInputWrapper compare = getCompareInput();

        // The custom button is added before the superclass buttons and is made the default button.
        // It exists only when a comparison input could be built.
        if (compare != null) {
            Button opencompare = createButton(parent,
                                              ID_OPEN_VISUAL_COMPARE,
                                              TextFactory.getText("ReplayErrorDialogWithComparison.openerror.desc"),
                                              true);

            if (opencompare != null) {
                opencompare.setImage(compare.getFactory().getImage());
                setButtonLayoutData(opencompare);
            }
        }

        super.createButtonsForButtonBar(parent);
    }

    protected void buttonPressed(int id) {
        if (id == ID_OPEN_VISUAL_COMPARE) {
            // This uses the cached field directly. It is non-null here because the button is
            // created only after getCompareInput() returned a value. The dialog closes first, then
            // the embedded restrictions are lifted from the same input before it opens as a full
            // editor.
            CompareEditorInput compareinput = _comparison.getEditorInput();

            close();
            TransactionCompareRegistry.removeEmbeddedRestrictions(compareinput);
            CompareUI.openCompareEditor(compareinput);
        } else {
            super.buttonPressed(id);
        }
    }

    private CompareInputWrapper getCompareInput() {
        // A null result is not cached, so a failed creation is tried again on the next call.
        // Without a context this always returns null.
        if ((_comparison == null) && (_error_context != null)) {
            _comparison = TransactionCompareRegistry.createEmbeddedComparison(_error_context);
        }

        return _comparison;
    }

    private Label createHeading(Composite parent, String key) {
        Label lbl = new Label(parent, SWT.NONE);

        lbl.setText(TextFactory.getText(key));

        // The bold font is derived once from the first heading label's font and shared by later
        // headings. It is disposed along with the composite that holds the label.
        if (_heading_font == null) {
            Font font = lbl.getFont();

            _heading_font = makeBold(font);
            ResourceDisposer.disposeWithWidget(_heading_font, parent);
        }

        lbl.setFont(_heading_font);

        return lbl;
    }

    /**
     * Each FontData entry is changed to BOLD, which replaces any italic style, and a new Font is
     * made on the same device. The caller owns that Font and must dispose it.
     */
    private static Font makeBold(Font font) {
        FontData[] data = font.getFontData();

        for (FontData fd : data) {
            fd.setStyle(SWT.BOLD);
        }

        return new Font(font.getDevice(), data);
    }

    private static Label createInfo(Composite parent, String text) {
        Label lbl = new Label(parent, SWT.WRAP);

        lbl.setText(text);

        return lbl;
    }

    private Font _heading_font;
    private final ErrorSelection _error_context;
    private CompareInputWrapper _comparison;
    /**
     * Offset from CLIENT_ID so it does not collide with the standard JFace button IDs handled by
     * the superclass.
     */
    private static final int ID_OPEN_VISUAL_COMPARE = IDialogConstants.CLIENT_ID + 1;
}
