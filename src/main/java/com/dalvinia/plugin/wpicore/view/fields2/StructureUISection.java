/*
 * Customize dialog tab with one radio button per FieldViewerData.FieldStructure value, in
 * declaration order, so button i always stands for values()[i]. createSection must run before
 * readFromCustomData or saveToCustomData, which move the structure between the buttons and the
 * customization.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** The tab of the customize dialog that chooses the tree structure of the fields. */
class StructureUISection implements CustomizeDialogUISection
{
	public String getName()
	{
		return TextFactory.getText("StructureUISection.name");
	}

	public Control createSection(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		FieldViewerData.FieldStructure[] structures = FieldViewerData.FieldStructure.values();
		_buttons = new Button[structures.length];
		for (int i = 0; i < structures.length; i++)
		{
			_buttons[i] = new Button(body, SWT.RADIO);
			// The label key is the prefix plus the constant's name, for example
			// "StructureUISection.HIERARCHICAL".
			_buttons[i].setText(TextFactory.getText("StructureUISection." + structures[i].name()));
		}
		return body;
	}

	public void readFromCustomData(CustomizeData data)
	{
		FieldViewerData.FieldStructure structure = ((FieldViewerCustomizeData)data).getFieldData().getStructure();
		for (int i = 0; i < _buttons.length; i++)
			_buttons[i].setSelection(FieldViewerData.FieldStructure.values()[i] == structure);
	}

	public void saveToCustomData(CustomizeData data)
	{
		// Only a selected button writes; if none is selected, the customization keeps its
		// structure.
		for (int i = 0; i < _buttons.length; i++)
			if (_buttons[i].getSelection())
				((FieldViewerCustomizeData)data).getFieldData().setStructure(FieldViewerData.FieldStructure.values()[i]);
	}

	public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
	{
	}

	private Button[] _buttons;
}
