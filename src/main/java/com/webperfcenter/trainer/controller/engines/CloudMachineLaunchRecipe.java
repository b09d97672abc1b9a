/*
 * Describes what a cloud engine machine is started from, and keeps the custom AMI recipes of every
 * account together in one serialized list in the preferences file custom-images.ser.
 * getCustomAMICloudLaunchRecipes reads the whole list and filters it by account. Saving and
 * deleting read the stored list, merge or remove recipes by key, and then write the whole list
 * back. The static methods are synchronized on the class, so one read-modify-write cycle finishes
 * before another starts. Reading for display logs a bad file and returns an empty list, while
 * reading for a rewrite fails, so a file that can't be read is not overwritten with a partial
 * list.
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

import com.amazonaws.services.ec2.model.SecurityGroup;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * What to start a cloud engine machine from. The accounts' custom recipes are kept in one file.
 */
public abstract class CloudMachineLaunchRecipe implements Serializable, Cloneable
{
    public abstract String getName();

    /** Whether the machine image is public (not owned by the account). */
    public abstract boolean getPublic();

    /** The engine version the machine runs. */
    public abstract Version getSoftwareVersion();

    /** A copy of this recipe that starts its machines in the group (null: the default group). */
    public CloudMachineLaunchRecipe withSecurityGroup(SecurityGroup group)
    {
        try
        {
            // Object.clone makes a field-by-field copy of the same concrete subclass, so the copy
            // keeps every other setting of the recipe and only its group differs; the original
            // recipe is left unchanged.
            CloudMachineLaunchRecipe copy = (CloudMachineLaunchRecipe)super.clone();
            copy._security_group = group;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // This can only happen if the class stops implementing Cloneable; wrapping it spares
            // callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public SecurityGroup getSecurityGroup()
    {
        return _security_group;
    }

    /** The account's custom recipes, in the order they were first saved. */
    public static synchronized List<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes(AmazonConfiguration account)
    {
        List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
        // A recipe belongs to the account when its account id equals the account's internal id. A
        // file that can't be read gives an empty list rather than an error.
        for (AmazonAMICloudMachineLaunchRecipe recipe : readCustom())
            if (recipe.getAccountId().equals(account.getInternalId()))
                recipes.add(recipe);
        return recipes;
    }

    /** Writes the recipes, replacing the stored copies of the same recipes. */
    public static synchronized void saveCustomCloudLaunchRecipes(List<AmazonAMICloudMachineLaunchRecipe> recipes) throws IOException
    {
        // Reading through readStored makes an unreadable file abort the save with an IOException,
        // instead of the file being replaced by only the given recipes.
        List<AmazonAMICloudMachineLaunchRecipe> stored = readStored();
        for (AmazonAMICloudMachineLaunchRecipe recipe : recipes)
        {
            // Recipes match when their keys are equal. A known key is replaced in place, which
            // keeps its position, and a new key is appended, so the list stays in first-saved
            // order. Example: stored keys [a, b] and saved recipes [b', c] give [a, b', c].
            int index = indexOf(stored, recipe);
            if (index < 0)
                stored.add(recipe);
            else
                stored.set(index, recipe);
        }
        // The whole list is rewritten, including the recipes of other accounts.
        writeCustom(stored);
    }

    public static synchronized void deleteCustomCloudLaunchRecipes(List<AmazonAMICloudMachineLaunchRecipe> recipes) throws IOException
    {
        List<AmazonAMICloudMachineLaunchRecipe> stored = readStored();
        for (AmazonAMICloudMachineLaunchRecipe recipe : recipes)
        {
            // A recipe that is not stored is ignored. Each lookup scans the current list again, so
            // removing an entry never leaves a stale index for the next recipe.
            int index = indexOf(stored, recipe);
            if (index >= 0)
                stored.remove(index);
        }
        writeCustom(stored);
    }

    private static int indexOf(List<AmazonAMICloudMachineLaunchRecipe> stored, AmazonAMICloudMachineLaunchRecipe recipe)
    {
        // This is a linear scan comparing keys with equals, and the first match wins.
        for (int i = 0; i < stored.size(); i++)
            if (stored.get(i).getKey().equals(recipe.getKey()))
                return i;
        return -1;
    }

    /** Reads all stored recipes for rewriting; fails rather than returning an empty list when the file is unreadable. */
    @SuppressWarnings("unchecked")
    private static List<AmazonAMICloudMachineLaunchRecipe> readStored() throws IOException
    {
        // No file yet means nothing has been saved, so the rewrite starts from an empty list.
        if (!STORE.exists())
            return new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE)))
        {
            return (ArrayList<AmazonAMICloudMachineLaunchRecipe>)in.readObject();
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            // Class and type problems become an IOException, so callers see one kind of failure
            // and the write never happens.
            throw new IOException("unreadable: " + STORE, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<AmazonAMICloudMachineLaunchRecipe> readCustom()
    {
        // Any read failure is logged and treated as no recipes, so lookups for display never fail.
        if (STORE.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE)))
            {
                return (ArrayList<AmazonAMICloudMachineLaunchRecipe>)in.readObject();
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                Debug.log.out("CloudMachineLaunchRecipe.readCustom() - unreadable: " + STORE, e);
            }
        }
        return new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
    }

    private static void writeCustom(List<AmazonAMICloudMachineLaunchRecipe> recipes) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE)))
        {
            // The list is copied into an ArrayList because both readers cast the object read back
            // to ArrayList; any other List type would fail that cast and make the file unreadable.
            out.writeObject(new ArrayList<AmazonAMICloudMachineLaunchRecipe>(recipes));
        }
    }

    /**
     * One file holds the recipes of all accounts.
     */
    static final File STORE = new File(SystemProperties.getPreferencesFile("custom-images.ser"));
    /**
     * This field is per instance, so each copy made by withSecurityGroup carries its own group;
     * null means the default group.
     */
    private SecurityGroup _security_group;
    private static final long serialVersionUID = 1L;
}
