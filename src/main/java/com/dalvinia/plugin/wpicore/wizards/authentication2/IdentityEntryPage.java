/*
 * Keeps a non-constant identity in _identity alongside the typed values. setIdentity clears the
 * texts and stores such an identity, judging completeness by the fields it maps. Any edit discards
 * it, so createIdentity falls back to the typed fields.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.repository.Repository;

import java.util.Set;

/**
 * Identity page that also takes identities backed by datasets or another test case: such an
 * identity is kept as given until the user types over its fields, which then make a constant
 * identity.
 */
public class IdentityEntryPage extends FixedIdentityEntryPage {
	public IdentityEntryPage(Repository repo, HTTPTestCase testcase, Set<IdentityField> shown, Set<IdentityField> required) {
		super(shown, required);
	}

	/** The dataset the identity's values come from, named in the page message; null for none. */
	public void setSuggestedDataSet(DataSet dataset) {
		setMessage(dataset == null ? null
				: TextFactory.getText("AuthenticationWizard.enterid.dataset", new Object[] { dataset.getName() }));
	}

	public void setIdentity(Identity id) {
		if (id instanceof FixedIdentity || id == null) {
			_identity = null;
			// A FixedIdentity or null goes to the inherited overload, which fills the texts;
			// _identity is cleared first.
			setIdentity((FixedIdentity)id);
			return;
		}
		// Clearing the texts runs fillTexts, which sets completeness from the empty map; the line
		// after replaces that with a check against the identity's mapped fields.
		setIdentity((FixedIdentity)null);
		_identity = id;
		setPageComplete(IdentityField.mapFields(id).keySet().containsAll(_required));
	}

	@Override
	public Identity createIdentity() {
		return (_identity != null) ? _identity : super.createIdentity();
	}

	@Override
	protected void textEdited() {
		_identity = null;
		super.textEdited();
	}

	private Identity _identity;
}
