package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the store of saved customizations and of the user's default one.
 */
public interface IXViewerCustomizations
{
  List<CustomizeData> getSavedCustDatas() throws XViewerException;

  void saveCustomization(CustomizeData custom_data) throws Exception;

  void deleteCustomization(CustomizeData custom_data) throws Exception;

  boolean isCustomizationPersistAvailable();

  CustomizeData getUserDefaultCustData() throws XViewerException;

  boolean isCustomizationUserDefault(CustomizeData custom_data) throws XViewerException;

  void setUserDefaultCustData(CustomizeData custom_data, boolean set) throws Exception;
}
