/*
 * Owns the installed licences, loads them from their files at start-up and answers which rights
 * are in force. Licences live in a map keyed by serial and mirrored by one file per serial: an
 * install writes the file before updating the map, and a removal drops the entry and then deletes
 * the file. Queries filter out licences with a problem and pick the best one left, falling back to
 * the demo answers. Map changes and listener reads happen under the manager's lock, listeners are
 * called outside it, and mode changes are announced through ApplicationMode.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the installed licences (one file each in the "licenses" folder of the preferences) and
 * answers what they allow. With no licence in force, the demo privileges apply.
 */
public class PrivilegeManager implements IPrivilegeManager
{
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PrivilegeManager _instance;

    private final File _folder;
    /**
     * Maps serial to licence in insertion order; putting an existing serial again keeps its slot,
     * so index-based lookups stay stable when a licence is replaced.
     */
    private final Map<String, PrivilegeSet> _sets = new LinkedHashMap<>();
    /**
     * Licences already reported as expired; PrivilegeSet does not override equals, so membership
     * is by object, and a reinstalled licence, being a new object, can be reported again.
     */
    private final Set<PrivilegeSet> _expired_told = new HashSet<>();
    private LicenseExpiredListener _expired_listener;
    private LicenseDisabledListener _disabled_listener;
    /**
     * Null until the first expired listener is set; it is created only once, so later listener
     * changes add no timers.
     */
    private Timer _expiry_timer;

    public static synchronized PrivilegeManager getInstance()
    {
        // The folder comes from the preferences location; a folder that does not exist yet simply
        // gives a manager with no licences.
        if (_instance == null)
            _instance = new PrivilegeManager(new File(SystemProperties.getPreferencesFile("licenses")));
        return _instance;
    }

    /** Reads the licences kept in the folder; a licence that no longer verifies is skipped. */
    PrivilegeManager(File folder)
    {
        _folder = folder;
        // listFiles returns null when the folder is missing or is not a directory, which leaves
        // the manager empty.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".license"));
        if (files == null)
            return;
        for (File file : files)
        {
            try
            {
                // parse verifies the signature, so an altered or unsigned file throws
                // LicenseException and is skipped.
                PrivilegeSet set = PrivilegeSet.parse(FileUtilities.loadFile(file));
                set.setSource(file);
                // When two files share a serial, the one read last stays, and listFiles gives no
                // guaranteed order.
                _sets.put(set.getSerial(), set);
            }
            catch (IOException | LicenseException e)
            {
                Debug.log.out("PrivilegeManager - ignoring license file " + file + ": " + e.getMessage());
            }
        }
    }

    public synchronized Collection<PrivilegeSet> getPrivilegeSets()
    {
        // Returns a copy, so callers may iterate while other threads install or remove licences.
        return new ArrayList<>(_sets.values());
    }

    public synchronized PrivilegeSet getPrivilegeSet(String serial)
    {
        return _sets.get(serial);
    }

    public synchronized int getNumberPrivilegeSets()
    {
        return _sets.size();
    }

    /** @return the licence at an index of {@link #getPrivilegeSets()}. */
    public synchronized PrivilegeSet getPrivilegeSet(int index)
    {
        // Index 0 is the earliest installed licence; an index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return new ArrayList<>(_sets.values()).get(index);
    }

    public synchronized PrivilegeSet replacePrivilegeSet(ByteArrayBuffer license) throws LicenseException
    {
        // Only the first getDataLength bytes are the licence, and copying them keeps later changes
        // to the buffer out of the stored content.
        byte[] content = java.util.Arrays.copyOf(license.peekByteArray(), license.getDataLength());
        // Parsing comes first, so a licence that fails verification throws before the file or the
        // map changes.
        PrivilegeSet set = PrivilegeSet.parse(content);
        File file = new File(_folder, set.getSerial() + ".license");
        try
        {
            // Creates the folder on the first install; the file is named after the serial, so a
            // licence with the same serial overwrites the old file.
            _folder.mkdirs();
            Files.write(file.toPath(), content);
        }
        catch (IOException e)
        {
            throw new LicenseException(e.getMessage(), e);
        }
        // The map is updated only after the write succeeds, so a failed write leaves memory
        // matching the disk.
        set.setSource(file);
        _sets.put(set.getSerial(), set);
        // Tells the application its mode may have changed, for example from demo to licensed.
        ApplicationMode.getInstance().notifyNewMode();
        return set;
    }

    public synchronized void destroyPrivilegeSet(String serial)
    {
        // An unknown serial removes and deletes nothing; a licence without a source file only
        // leaves the map.
        PrivilegeSet set = _sets.remove(serial);
        if (set != null && set.getSource() != null)
            set.getSource().getFile().delete();
    }

    public synchronized ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException
    {
        PrivilegeSet set = _sets.get(serial);
        if (set == null)
            throw new IdentifierLookupException(serial);
        return new ActivationBundle(set);
    }

    /**
     * Reads a licence file to install. It is not installed yet: the caller activates or installs it.
     * @throws DuplicateLicenseImportException when a licence with its serial is installed.
     */
    public static List<PrivilegeSet> importPrivilegeSet(IPrivilegeManager manager, File file) throws LicenseException, IOException
    {
        // Reads and verifies the file; a bad signature throws before any lookup.
        PrivilegeSet set = PrivilegeSet.parse(FileUtilities.loadFile(file));
        PrivilegeSet existing = manager.getPrivilegeSet(set.getSerial());
        // The serial is already installed: the exception is built from both the installed licence
        // and the new one.
        if (existing != null)
            throw new DuplicateLicenseImportException(existing, set);
        // Installs through the manager, which writes the licence file; the returned list holds the
        // instance the manager now keeps, not the one parsed here.
        manager.replacePrivilegeSet(new ByteArrayBuffer(set.getContent()));
        return Collections.singletonList(manager.getPrivilegeSet(set.getSerial()));
    }

    /**
     * Takes a licence out of force.
     * @param destroy also removes it from the installed licences.
     * @param listener told besides the manager's disabled listener (may be null).
     */
    public void cancelPrivileges(String reason, PrivilegeSet set, boolean destroy, LicenseDisabledListener listener)
    {
        LicenseDisabledListener disabled;
        // The cancel, the removal and the read of the disabled listener all happen under the lock;
        // the calls to listeners come after the lock is released.
        synchronized (this)
        {
            // A cancelled licence reports a problem from now on, so every query stops counting it
            // even when it stays installed.
            set.cancel();
            if (destroy)
                destroyPrivilegeSet(set.getSerial());
            disabled = _disabled_listener;
        }
        Debug.log.out("PrivilegeManager - license " + set.getSerial() + " cancelled: " + reason);
        // The manager's own listener is called first and the caller's listener second, both
        // without the lock held.
        if (disabled != null)
            disabled.licenseDisabled(set, reason);
        if (listener != null)
            listener.licenseDisabled(set, reason);
        // Announced even without destroy, because the cancelled licence no longer grants anything.
        ApplicationMode.getInstance().notifyNewMode();
    }

    /** @return the licences that are in force (no problem). */
    private synchronized List<PrivilegeSet> getValidSets()
    {
        // Checks each licence's current state, so an expired or cancelled licence drops out of
        // queries at once, without waiting for the expiry timer.
        List<PrivilegeSet> valid = new ArrayList<>();
        for (PrivilegeSet set : _sets.values())
            if (!set.hasProblem())
                valid.add(set);
        return valid;
    }

    /** @return the privileges of the licence in force allowing the most virtual users, else the demo ones. */
    public ILoadTestPrivileges getLoadTestPrivileges()
    {
        // Starts from the demo answers (50 users), which any licence granting users replaces.
        ILoadTestPrivileges best = LoadTestPrivileges.getLoadTestPrivileges(null);
        for (PrivilegeSet set : getValidSets())
        {
            ILoadTestPrivileges candidate = LoadTestPrivileges.getLoadTestPrivileges(set);
            // The first licence granting users replaces the demo even if it grants fewer than 50;
            // after that only a strictly larger count wins, so with 100, 250 and 250 the first 250
            // is kept.
            if (candidate.getBackingPrivilegeSet() != null
                && (best.getBackingPrivilegeSet() == null || candidate.getMaxUsers() > best.getMaxUsers()))
                best = candidate;
        }
        return best;
    }

    /** @return the privileges of a licence in force with the largest suite size, else the demo ones. */
    public IFunctionalTestPrivileges getFunctionalTestPrivileges()
    {
        IFunctionalTestPrivileges best = FunctionalTestPrivileges.getFunctionalTestPrivileges(null);
        for (PrivilegeSet set : getValidSets())
        {
            IFunctionalTestPrivileges candidate = FunctionalTestPrivileges.getFunctionalTestPrivileges(set);
            if (candidate.getBackingPrivilegeSet() == null)
                continue;
            Integer limit = candidate.getTestSuiteSizeLimit();
            // The demo counts as limit 0, so any licensed limit beats it; a null limit means
            // unlimited.
            Integer best_limit = best.getBackingPrivilegeSet() == null ? Integer.valueOf(0) : best.getTestSuiteSizeLimit();
            // Once the best has no limit, its null stops any further replacement; otherwise null
            // or a larger limit wins. Limits 20, null, 500 give the null one, and 20 then 500 give
            // 500.
            if (best_limit != null && (limit == null || limit > best_limit))
                best = candidate;
        }
        return best;
    }

    public int numberOfValidLoadTesterLicenses()
    {
        int count = 0;
        for (PrivilegeSet set : getValidSets())
            if (LoadTestPrivileges.getLoadTestPrivileges(set).getBackingPrivilegeSet() != null)
                count++;
        return count;
    }

    /** @return the temporary licence in force that expires first, or null. */
    public PrivilegeSet getNextExpiringTemporaryLicense()
    {
        PrivilegeSet next = null;
        // getValidSets has already removed expired licences, so this finds the nearest future
        // expiration; on equal dates the first in map order stays.
        for (PrivilegeSet set : getValidSets())
            if (set.isTemporary() && (next == null || set.getExpiration().before(next.getExpiration())))
                next = set;
        return next;
    }

    public SupportStatus<SupportForm> getActiveSupportStatus()
    {
        return getBestSupportStatus(getValidSets());
    }

    /** @return the highest current support among the licences; community support when there is none. */
    public static SupportStatus<SupportForm> getBestSupportStatus(Collection<PrivilegeSet> sets)
    {
        // Starts at DEMO when there are no licences and at COMMUNITY otherwise; the enum order
        // COMMUNITY, DEMO, BASIC, PREMIUM decides what beats the starting value.
        SupportStatus<SupportForm> best = new SupportStatus<>(sets.isEmpty() ? SupportForm.DEMO : SupportForm.COMMUNITY, null);
        for (PrivilegeSet set : sets)
        {
            SupportStatus<SupportForm> status = set.getSupportStatus();
            // Lapsed support never wins and ties keep the earlier status: a current BASIC and a
            // lapsed PREMIUM give BASIC.
            if (status.isCurrent() && status.getSupportType().compareTo(best.getSupportType()) > 0)
                best = status;
        }
        return best;
    }

    /** @return whether real-browser testcases are shown: a licence in force grants them. */
    public static boolean showRealBrowserFeatures()
    {
        // Creates the singleton when needed and follows only the licence picked by most users, so
        // a smaller licence that grants real browsers does not turn them on.
        return getInstance().getLoadTestPrivileges().hasRealBrowserSupport();
    }

    public synchronized String getSummary()
    {
        StringBuilder summary = new StringBuilder("Licenses:\n");
        if (_sets.isEmpty())
            summary.append("  none (demo mode)\n");
        for (PrivilegeSet set : _sets.values())
            summary.append("  ").append(set.getLongSummary().replace("\n", "\n  ")).append('\n');
        return summary.toString();
    }

    /** Has the installed licences checked in the background, starting now. */
    public void setLicenseValidator(LicenseValidator2 validator)
    {
        // Passes a snapshot copy, so licences installed later are not part of this validation run.
        validator.scheduleBackgroundValidation(getPrivilegeSets(), Duration.NO_DELAY);
    }

    public synchronized void setLicenseDisabledListener(LicenseDisabledListener listener)
    {
        _disabled_listener = listener;
    }

    /** Sets who hears of licences passing their expiration; checked now and every minute. */
    public synchronized void setLicenseExpiredListener(LicenseExpiredListener listener)
    {
        _expired_listener = listener;
        if (_expiry_timer == null)
        {
            // A daemon timer never keeps the program running; the first check runs at once and
            // then every 60,000 ms.
            _expiry_timer = new Timer("License expiration", true);
            _expiry_timer.schedule(new TimerTask()
            {
                public void run()
                {
                    // Each run passes the current time, and checkExpirations reads the listener
                    // field every time, so a listener set later is used from the next run.
                    checkExpirations(new Date());
                }
            }, 0, 60_000);
        }
    }

    /** Tells the expired listener, once per licence, of each licence expired by the given time. */
    void checkExpirations(Date now)
    {
        List<PrivilegeSet> newly_expired = new ArrayList<>();
        LicenseExpiredListener listener;
        // Collecting under the lock and notifying after releasing it means listener code never
        // runs with the manager locked.
        synchronized (this)
        {
            listener = _expired_listener;
            for (PrivilegeSet set : _sets.values())
                if (set.getExpiration() != null && set.getExpiration().before(now) && _expired_told.add(set))
                    newly_expired.add(set);
        }
        // With no listener set, newly expired licences are still marked as told, so a listener set
        // later never hears of them.
        for (PrivilegeSet set : newly_expired)
        {
            if (listener != null)
                listener.licenseExpired(set);
        }
        // Only a run that found a new expiry announces a mode change.
        if (!newly_expired.isEmpty())
            ApplicationMode.getInstance().notifyNewMode();
    }
}
