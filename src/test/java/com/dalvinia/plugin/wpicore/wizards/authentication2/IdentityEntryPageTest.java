/*
 * Checks, on a real SWT shell, that an identity handed to the identity entry page before
 * createControl is kept: afterwards the page reports itself complete and hands back the very same
 * identity object.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.webperfcenter.param.ParamID;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** A dataset identity given to the identity page before its controls exist still completes the page. */
class IdentityEntryPageTest
{
    @Test
    void datasetIdentitySetBeforeTheControlsKeepsThePageComplete()
    {
        Shell shell = new Shell(Display.getDefault());
        try
        {
            // Both null constructor arguments stay null; the first set passes every IdentityField
            // value, the second only USERNAME and PASSWORD, the two fields the identity below
            // fills.
            IdentityEntryPage page = new IdentityEntryPage(null, null, EnumSet.allOf(IdentityField.class),
                EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD));
            DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
            SimpleIdentity id = new SimpleIdentity(new DatasetParameterSource(init, new ParamID("users", "name")),
                new DatasetParameterSource(init, new ParamID("users", "password")), null, null);
            // setIdentity runs before createControl; swapping these two calls would no longer test
            // an identity given before the controls exist.
            page.setIdentity(id);
            page.createControl(shell);
            assertTrue(page.isPageComplete());
            // assertSame rather than assertEquals: createIdentity must return the object passed
            // in, not a rebuilt one.
            assertSame(id, page.createIdentity());
        }
        finally
        {
            shell.dispose();
        }
    }
}
