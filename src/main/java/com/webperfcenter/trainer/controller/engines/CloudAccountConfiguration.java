/*
 * Base for cloud account settings, which are saved together as one serialized ArrayList in a
 * preferences file. readConfigurations and saveConfigurations are synchronized on the class, so
 * reads and writes made by this program never interleave. deleteConfigurations removes the engines
 * registered under deleted accounts from the engine configuration manager and leaves the file
 * alone.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * A cloud account engines can be started in; the accounts are kept in one file.
 */
public abstract class CloudAccountConfiguration implements Serializable, Cloneable
{
    public abstract String getDisplayName();

    /** The region the account starts engines in. */
    public abstract CloudDatacenter getDatacenter();

    /** Renames this copy so that no account of the list has its name. */
    public abstract void differentiate(List<CloudAccountConfiguration> accounts);

    @Override
    public CloudAccountConfiguration clone()
    {
        try
        {
            // This is a shallow field copy. CloneNotSupportedException cannot occur because the
            // class is Cloneable, so it is rethrown unchecked.
            return (CloudAccountConfiguration)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<CloudAccountConfiguration> readConfigurations()
    {
        // A missing file, or one that cannot be read or holds another type, yields an empty list;
        // the error is only logged.
        if (STORE.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE)))
            {
                return (ArrayList<CloudAccountConfiguration>)in.readObject();
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                Debug.log.out("CloudAccountConfiguration.readConfigurations() - unreadable: " + STORE, e);
            }
        }
        return new ArrayList<CloudAccountConfiguration>();
    }

    public static synchronized void saveConfigurations(ArrayList<CloudAccountConfiguration> accounts) throws IOException
    {
        // Overwrites the whole file with the given list; an I/O failure is passed to the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE)))
        {
            out.writeObject(new ArrayList<CloudAccountConfiguration>(accounts));
        }
    }

    /** Forgets the deleted accounts' cloud engines. */
    public static void deleteConfigurations(ArrayList<CloudAccountConfiguration> deleted)
    {
        CloudEngineStateManager cloud = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
        // Accounts are matched by identity, so the deleted list must hold the same account objects
        // that the cloud engines were registered with.
        for (CloudAccountConfiguration account : deleted)
            for (CloudEngineConfiguration config : cloud.getRegisteredConfigurations(account))
                EngineConfigurationManager.INSTANCE.removeConfiguration(config);
    }

    static final File STORE = new File(SystemProperties.getPreferencesFile("cloud-accounts.ser"));
    private static final long serialVersionUID = 1L;
}
