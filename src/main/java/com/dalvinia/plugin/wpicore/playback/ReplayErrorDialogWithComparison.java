/*
 * Shows a replay error dialog with an embedded content comparison placed above the inherited
 * controls, plus a button that opens that comparison in a full compare editor. The wrapped compare
 * input is run through the workbench progress service before its contents are built. The
 * embedded-compare feature is marked active at that point and inactive on close. Pressing the open
 * button closes the dialog first, lifts the embedded restrictions on the input, then opens the
 * editor.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ReplayErrorDialogWithComparison extends ReplayErrorDialog {

	public ReplayErrorDialogWithComparison(Shell shell, int error_count, HTTPTestCaseReplay replay, TransactionCompareRegistry.CompareInputWrapper input) {
		super(shell, "c.w.p.w.p.ReplayErrorDialogWithComparison", error_count, replay);
		// Every later method dereferences _compare_input, so a null input is rejected here.
		Assert.isNotNull(input);
		_compare_input = input;
	}
	
	protected void addAdditionalControls(Composite parent, int horizontal_indent) {
		CompareEditorInput compare_input = _compare_input.getEditorInput();
		try {
			FeatureFaultLog.featureActivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);
			// Runs the input on the calling thread and without cancel, so the comparison exists
			// before createContents builds its control. Either exception is only logged, and the
			// inherited controls are still added below.
			PlatformUI.getWorkbench().getProgressService().run(false, false, compare_input);
			Control compare_control = compare_input.createContents(parent);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.horizontalIndent = horizontal_indent;
			// Starting size of 450 by 300; the FILL alignment with grab lets the comparison grow
			// beyond it.
			data.widthHint = 450;
			data.heightHint = 300;
			compare_control.setLayoutData(data);
		}
		catch (InvocationTargetException ite) {
			Debug.log.out("ExtractorFailedErrorDialog - unable to open comparison:", ite);
		}
		catch (InterruptedException ie) {
			Debug.log.out("ExtractorFailedErrorDialog - interrupted while generating comparison:", ie);
		}
		super.addAdditionalControls(parent, horizontal_indent);
	}

	public boolean close() {
		boolean result = super.close();
		FeatureFaultLog.featureDeactivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);
		return result;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button opencompare = createButton(parent, ID_OPEN_VISUAL_COMPARE, TextFactory.getText("ReplayErrorDialogWithComparison.openerror.desc"), true);
		// The image and layout are applied only when a button was actually returned.
		if (opencompare != null) {
			opencompare.setImage(_compare_input.getFactory().getImage());
			setButtonLayoutData(opencompare);
		}
		super.createButtonsForButtonBar(parent);
	}
	
	
	protected void buttonPressed(int id) {
		if (id == ID_OPEN_VISUAL_COMPARE) {
			CompareEditorInput compareinput = _compare_input.getEditorInput();
			// Closing also marks the embedded-compare feature as inactive, before the input leaves
			// the dialog.
			close();
			TransactionCompareRegistry.removeEmbeddedRestrictions(compareinput);
			CompareUI.openCompareEditor(compareinput);
		}
		else {
			super.buttonPressed(id);
		}
	}
	/**
	 * Uses the base dialog's key prefix, so this subclass shares its texts.
	 */
	protected String getTextSubkey(String subkey) {
		return TextFactory.getText("ReplayErrorDialog." + subkey);
	}
	
	private final TransactionCompareRegistry.CompareInputWrapper _compare_input;
	private static final int ID_OPEN_VISUAL_COMPARE = 1025;
}
