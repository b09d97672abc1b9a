package com.dalvinia.privilege;

/**
 * What the portal last said of a licence.
 */
public enum ValidationStatus
{
    UNKNOWN, VALID, INVALID
}
