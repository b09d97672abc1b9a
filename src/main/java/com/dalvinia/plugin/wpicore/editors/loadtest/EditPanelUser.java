/*
 * Lets edit panels report what kind of edit occurred and query editability and legacy hostname
 * redirect.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

public interface EditPanelUser {
    
    enum EventSource {DURATION_SCALAR, DURATION_TYPE, TEST_PLAN, PROFILE_ENTRY, PROFILE_TESTCASE, @Deprecated LEGACY_VU_PROFILE};

    public void handleEvent(EventSource eventType);
    public boolean isModifiable();
    public boolean hasLegacyHostnameRedirect();
}
