/*
 * Shows a DetailedError in a resizable title-area dialog. The shell text comes from the error's
 * title, and the banner title and error message come from its short and long descriptions. The
 * body is a form with an optional linked image plus "reason" and "solutions" text, and below it
 * sits a troubleshooting and support options panel. The button bar gets one button per external
 * action of the error; pressing one opens that action's URL in the external browser, and the
 * Cancel button is suppressed. The static createDetailedErrorControl builds the same error form
 * for use in other containers.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.FormHyperlinkFollower;
import com.dalvinia.swt.FormToolkitDisposer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class DetailedErrorDialog extends TitleAreaDialog {

    public DetailedErrorDialog(Shell parent, DetailedError error) {
        super(parent);

        // OR-ing SWT.RESIZE onto the inherited style keeps the default dialog bits while letting
        // the user resize the window, which the filling error form then follows.
        setShellStyle(getShellStyle() | SWT.RESIZE);

        _error = error;
        // The help button appears only when the error names a help file. The same null test gates
        // the F1 listener and the read-manual option. A null error fails here with a
        // NullPointerException, since it is dereferenced at once.
        setHelpAvailable(error.getHelpFile() != null);
    }

    @Override
    protected void configureShell(Shell newshell) {
        super.configureShell(newshell);

        String title = _error.getTitle();
        // With a null title the shell keeps whatever text the superclass gave it.
        if (title != null) {
            newshell.setText(title);
        }
    }

    @Override
    protected Control createContents(Composite parent) {

        // The title area only exists after the superclass has built the contents, so the title and
        // message are set afterwards rather than before.
        Control contents = super.createContents(parent);

        setTitle(_error.getDescription());
        setMessage(_error.getLongDescription(), IMessageProvider.ERROR);

        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // The error form grabs spare space in both directions, while the options panel below it
        // fills horizontally but takes no extra height. The height hint is read here, so
        // setTextHeightHint only has an effect if called before the dialog is opened.
        Control ctrl = createDetailedErrorControl(parent, _error, _text_height_hint);
        ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(parent);
        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        setupOptionsWidget(options);

        String helpfile = _error.getHelpFile();
        if (helpfile != null) {
            // This lets F1 on the dialog area show the same help page as the read-manual option.
            parent.addHelpListener(new HelpListener() {
            	public void helpRequested(HelpEvent e) {
                    popHelpInfo();
                }
            });
        }
        return ctrl;
    }

    /**
     * Subclasses may override this to change which options appear. The support wizard option
     * receives the long and detailed descriptions, and the common options are added after the
     * error-specific ones.
     */
    protected void setupOptionsWidget(TroubleshootingAndSupportOptions options) {
        if (_error.getHelpFile() != null) {
            final TroubleshootingAndSupportOptions.Option read_manual = options.createReadManualOption();
            read_manual.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent evt) {
                    popHelpInfo();
                }
            });
        }

        options.createSupportWizardOption(_error.getLongDescription(), _error.getDetailedDescription(), null,
                true);
        options.createCommonOptions();
    }

    /**
     * Shared by the F1 listener and the read-manual option; the help file name is turned into a
     * help reference by WpiCore before the workbench help system displays it.
     */
    protected void popHelpInfo() {
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(WpiCore.getHelpHref(_error.getHelpFile()));

    }

    /**
     * Returns the Form, not the text widget, so the caller's layout data applies to the whole
     * block. The banner image is added only when the error has an image name, and its tooltip only
     * when a tip exists.
     */
    public static Control createDetailedErrorControl(Composite parent, DetailedError error, int txt_height_hint) {

        FormToolkit toolkit = FormToolkitDisposer.prepareToolkitFor(parent);
        Form form = toolkit.createForm(parent);

        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.setFont(JFaceResources.getBannerFont());

        Composite formbody = form.getBody();
        formbody.setLayout(new TableWrapLayout());

        String image_name = error.getImageName();
        if (image_name != null) {
            ImageHyperlink banner = toolkit.createImageHyperlink(formbody, SWT.NONE);
            banner.setImage(WPImageCache.getInstance().getImage(image_name));
            banner.setHref(error.getImageUrl());
            banner.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);

            String tip = error.getImageTip();
            if (tip != null) {
                banner.setToolTipText(tip);
            }

            banner.setLayoutData(new TableWrapData(TableWrapData.FILL));
        }
        FormText text = toolkit.createFormText(formbody, false);
        // The height hint limits the text's preferred height, and maxWidth 450 caps the width so
        // long descriptions wrap instead of widening the dialog.
        TableWrapData layoutData = new TableWrapData(256);
        layoutData.heightHint = txt_height_hint;
        layoutData.maxWidth = 450;
        text.setLayoutData(layoutData);

        // The text is parsed as FormText markup with URLs turned into links. Descriptions and
        // solutions are inserted unescaped, so malformed markup makes FormText throw
        // IllegalArgumentException. The fallback then shows the plain-text version with whitespace
        // preserved, so its newlines survive, and URL expansion stays on.
        try {
            text.setText(getDetailedContentHtml(error), true, true);
        } catch (IllegalArgumentException iae) {
            Debug.log.out("DetailedErrorDialog - message contained illegal HTML, switching to plain view",
                    iae);
            text.setWhitespaceNormalized(false);
            text.setText(getDetailedContentPlainText(error), false, true);
        }
        text.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
        return form;
    }

    /**
     * The markup has a bold reason heading, the detailed description in a paragraph, and, when the
     * solutions array is non-null, a bold heading with one list item per solution. An empty array
     * yields the heading with no items.
     */
    private static String getDetailedContentHtml(DetailedError error) {
        StringBuilder content = new StringBuilder(1024);

        content.append("<form><p><b>").append(TextFactory.getText("DetailedErrorDialog.reason")).append("</b></p>");
        content.append("<p>").append(error.getDetailedDescription()).append("</p>");

        String[] solutions = error.getSolutions();
        if (solutions != null) {
            content.append("<p><b>").append(TextFactory.getText("DetailedErrorDialog.solution")).append("</b></p>");
            for (String solution : solutions) {
                content.append("<li>").append(solution).append("</li>");
            }
        }

        content.append("</form>");
        return content.toString();
    }

    /**
     * Mirrors the markup layout in plain text: headings on their own lines, a blank line before
     * the solution heading, and "* " bullets.
     */
    private static String getDetailedContentPlainText(DetailedError error) {
        StringBuilder content = new StringBuilder(1024);

        content.append(TextFactory.getText("DetailedErrorDialog.reason")).append('\n');
        content.append(error.getDetailedDescription()).append('\n');

        String[] solutions = error.getSolutions();
        if (solutions != null) {
            content.append('\n').append(TextFactory.getText("DetailedErrorDialog.solution")).append('\n');

            for (String solution : solutions) {
                content.append("* ").append(solution).append('\n');
            }
        }
        return content.toString();
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Returning null for Cancel means the inherited button bar, which asks for OK and Cancel,
        // ends up with only OK.
        if (id == IDialogConstants.CANCEL_ID) {
            return null;
        }
        return super.createButton(parent, id, label, defaultButton);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Action buttons get consecutive ids from the base: with two actions the ids are 1074 and
        // 1075. They are created before the superclass adds OK, so they sit ahead of it in the
        // bar.
        int external_actions = 0;
        for (DetailedError.ExternalAction action : _error.getActions()) {
            createButton(parent, ERROR_ACTION_BUTTON_ID + external_actions, action.getDescription(), false);
            ++external_actions;
        }

        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int id) {
        // Ids at or above the base are checked against the action count. With two actions, id 1076
        // gives index 2, which is not below 2, so it falls through to the superclass along with
        // OK. An action press leaves the dialog open, and a browser failure is only logged.
        if (id >= ERROR_ACTION_BUTTON_ID) {
            List<DetailedError.ExternalAction> actions = _error.getActions();
            int index = id - ERROR_ACTION_BUTTON_ID;
            if (index < actions.size()) {
                URL destination = actions.get(index).getDestination();
                try {
                    PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(destination);
                } catch (PartInitException pie) {
                    Debug.log.out("DetailedErrorDialog - unable to open browser to: " + destination);
                }
                return;
            }
        }

        super.buttonPressed(id);
    }

    @Override
    public void setShellStyle(int newShellStyle) {
        super.setShellStyle(newShellStyle);
    }

    /**
     * Must be called before the dialog area is created, since only createDialogArea reads the
     * hint.
     */
    public void setTextHeightHint(int hint) {
        _text_height_hint = hint;
    }

    /**
     * A value for the height of the text field in the dialog. If not set, the height will be set to
     * {@link #DEFAULT_TEXT_HEIGHT_HINT}.
     */
    private int _text_height_hint = DEFAULT_TEXT_HEIGHT_HINT;

    protected final DetailedError _error;
    /**
     * Height hint in pixels for the error text when none is set.
     */
    public static final int DEFAULT_TEXT_HEIGHT_HINT = 200;
    /**
     * Every id from this value upward is treated as a candidate external-action button by
     * buttonPressed.
     */
    private static final int ERROR_ACTION_BUTTON_ID = 1074;

}
