/*
 * Adds a read-only combo of the repository's datasets in the column after the radio button. The
 * combo is enabled only while the radio is selected, and a ControlEnableSynchronizer keeps the two
 * in step. getSelection maps the combo index back into the dataset list copied when the combo was
 * built.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Offers the repository's datasets, so their columns can supply the identity. The combo takes one
 * extra grid column; the last dataset is preselected.
 */
public class DatasetCredentialOption extends CredentialOption {
	public DatasetCredentialOption(Repository repo, ProRequirementSynchronizer2 requires_pro,
			ProRequirementSynchronizer2.Key key) {
		super("AuthenticationWizard.share.reuse_dataset", requires_pro, key);
		Assert.isNotNull(repo);
		_repo = repo;
	}

	@Override
	public int countColumns() {
		return super.countColumns() + 1;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The combo needs both flags: enabling the option while its radio is unselected leaves the
		// combo disabled.
		_choices.setEnabled(enabled && getButton().getSelection());
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		// This and setEnabled use _choices without a null check, so createControl must run before
		// either is called.
		_choices.setEnabled(b);
	}

	@Override
	public void createControl(Composite parent, int columns) {
		// The button spans columns - 1 and the combo takes the last column; with countColumns() =
		// 2, the button spans 1 column.
		Assert.isTrue(columns >= 2);
		super.createControl(parent, columns - 1);
		createCombo(parent);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit, int columns) {
		Assert.isTrue(columns >= 2);
		super.createControl(parent, toolkit, columns - 1);
		createCombo(parent);
		toolkit.adapt(_choices);
	}

	private void createCombo(Composite parent) {
		_choices = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		_choices.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_datasets = new ArrayList<DataSet>(_repo.getDatasetList());
		// Without datasets there is nothing to reuse, so the option is disabled.
		if (_datasets.isEmpty()) {
			// The empty combo stays in the layout with no selection, so getSelection returns null
			// for index -1.
			setEnabled(false);
			return;
		}
		for (DataSet ds : _datasets) {
			_choices.add(ds.getName());
		}
		// Selects the last entry in the order getDatasetList returned.
		_choices.select(_datasets.size() - 1);
		_choices.setEnabled(getButton().getSelection());
		ControlEnableSynchronizer.synchronize(getButton(), _choices, false);
	}

	/** The chosen dataset, or null when there is none. */
	public DataSet getSelection() {
		int idx = (_choices == null) ? -1 : _choices.getSelectionIndex();
		return (idx < 0) ? null : _datasets.get(idx);
	}

	private final Repository _repo;
	private List<DataSet> _datasets;
	private Combo _choices;
}
