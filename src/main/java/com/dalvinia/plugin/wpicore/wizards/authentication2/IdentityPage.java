package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.dalvinia.net.http.auth.Identity;

/**
 * A wizard page from which an identity for the test case can be made.
 */
public interface IdentityPage {
	/** @return the identity the page's current content describes, or null */
	Identity createIdentity();
}
