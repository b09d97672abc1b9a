/*
 * A choice option listing repository test cases that have an identity, except one given test case,
 * so an existing test case's credentials can be reused. The last listed test case is preselected.
 * The suggested identity is the chosen test case's identity, supplemented by any fields from the
 * hint that it lacks. Without a choice or identity, the hint itself is returned.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class TestcaseCredentialOption extends CredentialChoiceOption<HTTPTestCase> {
    public TestcaseCredentialOption(Repository repo, HTTPTestCase skip, ProRequirementSynchronizer2 requires_pro,
            ProRequirementSynchronizer2.Key key) {
        super("AuthenticationWizard.share.reuse_testcase", requires_pro, key);

        Assert.isNotNull(repo);

        _repo = repo;
        _skip = skip;
    }

    @Override
    protected List<HTTPTestCase> getChoices() {
        List<HTTPTestCase> testcases = _repo.getTestcaseList();
        List<HTTPTestCase> valid = new ArrayList<HTTPTestCase>(testcases.size());

        Identity id;
        for (HTTPTestCase testcase : testcases) {
            // The excluded test case is matched by reference, not by equality.
            if (testcase == _skip) {
                continue;
            }

            // Test cases whose identity lookup returns null are left out of the choices.
            id = testcase.getIdentity(null);
            if (id == null) {
                continue;
            }

            valid.add(testcase);
        }

        return valid;
    }

    @Override
    protected boolean testSelectionRequiresPro(HTTPTestCase selection) {
        // A null selection, for example from an empty combo, never requires pro.
        if (selection == null) {
            return false;
        }

        Identity id = selection.getIdentity(null);
        return (id != null && id.hasProContent());
    }

    @Override
    protected int findPreferredSelection(List<HTTPTestCase> choices) {
        // prefer the last test case in the list
        return (choices.size() - 1);
    }

    @Override
    public Identity suggestIdentity(FixedIdentity hint) {
        HTTPTestCase testcase = getSelection();
        if (testcase == null) {
            return hint;
        }

        Identity id = testcase.getIdentity(null);
        if (id == null) {
            return hint;
        }

        if (hint != null) {
            // supplement the suggested identity with any static fields from the
            // hint
            EnumMap<IdentityField, DataSource> idfields = IdentityField.mapFields(id);
            EnumMap<IdentityField, DataSource> hintfields = IdentityField.mapFields(hint);
            // Fields present in the chosen identity are dropped from the hint's map. For example,
            // if the chosen identity has username and password and the hint has username and
            // domain, only the domain is added. If nothing remains, the chosen identity is
            // returned unchanged.
            hintfields.keySet().removeAll(idfields.keySet());

            if (!hintfields.isEmpty()) {
                idfields.putAll(hintfields);
                id = new SimpleIdentity(idfields);
            }
        }

        return id;
    }

    private final Repository _repo;
    private final HTTPTestCase _skip;
}
