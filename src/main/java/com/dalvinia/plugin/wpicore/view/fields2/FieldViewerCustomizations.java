/*
 * Saves viewer customizations as one XML file per customization in a "FieldViewer" folder under
 * the preferences location, named namespace_guid.xml. A single "default" file in the same folder
 * holds the GUID of the user's default customization, and every namespace uses that same file.
 * getSavedCustDatas lists the files that match the namespace prefix. When none are found, it seeds
 * built-in customizations from the factory's default data and reads the folder again. The default
 * lookups read the GUID from the default file, strip whitespace and compare it with saved GUIDs.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.nebula.widgets.xviewer.Activator;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.nebula.widgets.xviewer.util.internal.FileUtil;
import org.eclipse.nebula.widgets.xviewer.util.internal.MatchFilter;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLib;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;

/**
 * Stores viewer customizations as XML files in the preferences folder.
 */
public class FieldViewerCustomizations implements IXViewerCustomizations
{
    public FieldViewerCustomizations(FieldViewerFactory factory)
    {
        _factory = factory;
    }

    @Override
    public void deleteCustomization(CustomizeData custom_data) throws Exception
    {
        // A missing file is treated as already deleted; only a failed delete of an existing file
        // throws.
        File file = getFile(custom_data);
        if (file.exists())
        {
            boolean success = file.delete();
            if (!success)
            {
                throw new XViewerException("Delete Customization Failed");
            }
        }
    }

    @Override
    public List<CustomizeData> getSavedCustDatas() throws XViewerException
    {
        List<CustomizeData> custom_datas = new ArrayList<CustomizeData>();
        // The pattern keeps only this namespace's files, so "FieldsView_g1.xml" is listed for
        // namespace "FieldsView" and the "default" file never is.
        List<String> filename_list = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"),
                                                                true);
        // With no saved files the folder is seeded and read again; for namespaces other than the
        // fields view nothing is written, so the list stays empty.
        if (filename_list.size() == 0)
        {
            initializeSavedCustomizations(getCustomizationFolder());
            filename_list = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"), true);
        }
        for (String filename : filename_list)
        {
            // Each file is read whole and its XML handed to the FieldViewerCustomizeData
            // constructor, in the order the listing returns.
            custom_datas.add(new FieldViewerCustomizeData(FileUtil.readFile(new File(getCustomizationFolder(), filename))));
        }
        return custom_datas;
    }

    /**
     * This gets called when there's no custom data available.
     * 
     * @param folder
     */
    private void initializeSavedCustomizations(File folder)
    {
        // Only the fields-view namespace gets presets: six customizations, each built from the
        // factory default and saved under its own GUID.
        if (_factory.getNamespace().equals(FieldViewerFactory.NAMESPACE_FIELDS_VIEW))
        {
            createHostnameCustomization();
            createHeadersCustomization();
            createPathSegmentCustomization();
            createFileUploadCustomization();
            createRecentlyChangedCustomization();
            createEverythingCustomization();
        }
    }

    /**
     * Starts from the factory default, so context column visibility and namespace presets apply,
     * then limits types to HostPort and sorts by recorded value instead of name. It returns true
     * once saved; a failed save is logged and gives false, which the caller ignores.
     */
    private boolean createHostnameCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.hostname"));
        customization.getFieldData().setTypes(new FieldType[] { FieldType.HostPort });
        customization.getSortingData().removeSortingName("name");
        customization.getSortingData().addSortingName("recorded");
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    /**
     * Same pattern as the hostname preset, but shows only Header fields and keeps the default name
     * sort.
     */
    private boolean createHeadersCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.header"));
        customization.getFieldData().setTypes(new FieldType[] { FieldType.Header });
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    /**
     * Lists ten types, including MessageBody and HostPort, which the fields-view default leaves
     * out.
     */
    private boolean createEverythingCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.everything"));
        customization.getFieldData().setTypes(new FieldType[] { FieldType.FormField, FieldType.MessageBody, FieldType.JSON, FieldType.QueryParameter,
                FieldType.UrlPathSegment, FieldType.XML, FieldType.UserDefined, FieldType.Header, FieldType.FileUpload, FieldType.HostPort });
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    /**
     * Shows only URL path segments, sorted by recorded value rather than name.
     */
    private boolean createPathSegmentCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.pathseg"));
        customization.getSortingData().removeSortingName("name");
        customization.getSortingData().addSortingName("recorded");
        customization.getFieldData().setTypes(new FieldType[] { FieldType.UrlPathSegment });
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    private boolean createFileUploadCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.fileupload"));
        customization.getFieldData().setTypes(new FieldType[] { FieldType.FileUpload });
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    /**
     * Keeps the default type list, but makes the timestamp column visible and sorts on it instead
     * of name.
     */
    private boolean createRecentlyChangedCustomization()
    {
        FieldViewerCustomizeData customization = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
        customization.setName(com.webperfcenter.util.TextFactory.getText("FieldViewerCustomizations.default.recent"));
        FieldViewerFactory.setColumnVisibility(customization, "timestamp", true);
        customization.getSortingData().removeSortingName("name");
        customization.getSortingData().addSortingName("timestamp");
        try
        {
            saveCustomization(customization);
            return true;
        }
        catch (Exception e)
        {
            Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
        }
        return false;
    }

    @Override
    public CustomizeData getUserDefaultCustData() throws XViewerException
    {
        // Returns null when there is no default file or when its GUID matches no saved
        // customization. Listing the saved data may seed presets as a side effect.
        File file = getDefaultFile();
        if (!file.exists())
        {
            return null;
        }
        // Stripping all whitespace lets a GUID written with a trailing newline still match, e.g.
        // "g1\n" becomes "g1".
        String defaultGuid = FileUtil.readFile(file).replaceAll("\\s", "");
        if (defaultGuid != null)
        {
            for (CustomizeData custom_data : getSavedCustDatas())
            {
                if (custom_data.getGuid().equals(defaultGuid))
                {
                    return custom_data;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isCustomizationPersistAvailable()
    {
        // Always true, so the viewer offers saving customizations to disk.
        return true;
    }

    @Override
    public boolean isCustomizationUserDefault(CustomizeData custom_data) throws XViewerException
    {
        File file = getDefaultFile();
        if (!file.exists())
        {
            return false;
        }
        // The same whitespace stripping as getUserDefaultCustData, so both methods agree on which
        // GUID is the default.
        String defaultGuid = FileUtil.readFile(getDefaultFile()).replaceAll("\\s", "");
        return custom_data.getGuid().equals(defaultGuid);
    }

    @Override
    public void saveCustomization(CustomizeData custom_data) throws Exception
    {
        // The file name comes from namespace and GUID, so saving a customization with an existing
        // GUID overwrites its earlier file.
        XViewerLib.writeStringToFile(custom_data.getXml(true), getFile(custom_data));
    }

    private File getFile(CustomizeData custom_data)
    {
        return getFile(custom_data.getGuid());
    }

    private File getFile(String id)
    {
        File custom_folder = getCustomizationFolder();
        // For namespace "FieldsView" and GUID "g1" this gives FieldViewer/FieldsView_g1.xml.
        return new File(custom_folder, _factory.getNamespace() + "_" + id + ".xml");
    }

    private File getCustomizationFolder()
    {
        // Recomputed on each call; mkdir creates only the last level, so the preferences folder
        // itself must already exist.
        String prefs_location = SystemProperties.getPreferencesFileLocation();
        File custom_folder = new File(prefs_location, "FieldViewer");
        if (!custom_folder.exists())
        {
            custom_folder.mkdir();
        }
        return custom_folder;
    }

    private File getDefaultFile()
    {
        File custom_folder = getCustomizationFolder();
        // Not prefixed by namespace, so the default GUID is stored in one file for all namespaces.
        return new File(custom_folder, "default");
    }

    @Override
    public void setUserDefaultCustData(CustomizeData new_custom_data, boolean set) throws Exception
    {
        // When set is true the GUID is written; an IOException is logged and shown to the user
        // rather than thrown. When set is false the default file is removed whichever
        // customization is passed.
        if (set)
        {
            try
            {
                XViewerLib.writeStringToFile(new_custom_data.getGuid(), getDefaultFile());
            }
            catch (IOException ex)
            {
                XViewerLog.logAndPopup(Activator.class, Level.SEVERE, ex);
            }
        }
        else
        {
            File file = getDefaultFile();
            if (file.exists())
            {
                boolean success = file.delete();
                if (!success)
                {
                    throw new XViewerException("Delete Customization Failed");
                }
            }
        }
    }

    /**
     * Supplies the namespace used in file names and the default data the presets start from.
     */
    private FieldViewerFactory _factory;
}
