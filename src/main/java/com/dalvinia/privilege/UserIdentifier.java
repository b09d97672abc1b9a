/*
 * Supplies one random UUID per preferences folder, cached in a static after the first call. The
 * first call reads the saved file. A file that is missing, unreadable or malformed leads to a
 * fresh UUID, which is written back.
 */
package com.dalvinia.privilege;

import com.webperfcenter.trainer.model.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The identifier licences of this user are bound to: made once, kept in the preferences folder.
 */
public class UserIdentifier
{
    private static UUID _id;

    public static synchronized UUID getUserLicenseId()
    {
        if (_id == null)
        {
            File file = new File(SystemProperties.getPreferencesFile("license.uid"));
            try
            {
                if (file.exists())
                    _id = UUID.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            }
            catch (IOException | IllegalArgumentException e)
            {
                // A file that does not hold a UUID is treated as missing and is replaced.
                _id = null;
            }
            if (_id == null)
            {
                _id = UUID.randomUUID();
                try
                {
                    Files.write(file.toPath(), _id.toString().getBytes(StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    // the id then lasts for this session only
                }
            }
        }
        return _id;
    }
}
