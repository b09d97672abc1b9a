package org.eclipse.nebula.widgets.xviewer.customize;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: told when a customization is saved or removed.
 */
public interface CustomizeManagerListener
{
  void customizationSaved(CustomizeData customization);

  void customizationRemoved(CustomizeData customization);
}
