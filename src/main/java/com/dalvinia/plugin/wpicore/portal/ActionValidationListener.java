/*
 * Callback interface with one method, passed the AccountActionDialog action whose validity may
 * have changed.
 */
package com.dalvinia.plugin.wpicore.portal;

/**
 * Told when an AccountActionDialog action's input may have become valid or invalid.
 */
public interface ActionValidationListener
{
    void validationChanged(AccountActionDialog.Action action);
}
