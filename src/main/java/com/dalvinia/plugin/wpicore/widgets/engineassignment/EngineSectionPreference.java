package com.dalvinia.plugin.wpicore.widgets.engineassignment;

/** How strongly a kind of engines (internal or cloud) is offered for a test. */
public enum EngineSectionPreference
{
   /** Offered first; its engines are picked before available ones */
   PREFERRED,
   /** Offered, used after the preferred engines */
   AVAILABLE,
   /** Not offered for this test */
   NOT_AVAILABLE
}
