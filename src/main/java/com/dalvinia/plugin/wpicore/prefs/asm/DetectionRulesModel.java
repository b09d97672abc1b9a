/*
 * Holds the detection rules edited on a preference page in three collections and moves them
 * between the page and the rule files. loadRules fills the active set from the rule files of a
 * FieldAssignmentDetectorContext. importRuleFromUrl adds a rule read from a properties URL,
 * getSaver returns the work that writes deletions and changes, and cancelEdits discards everything
 * and reloads. Each DetectionRule is given this model when constructed.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.util.NameManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * The detection rules edited on DetectorPreferencePage2: the active rules, those deleted and those
 * imported since the page opened. Nothing is written until the saver runs.
 */
class DetectionRulesModel
{
    final FieldAssignmentDetectorContext _detector_context = new FieldAssignmentDetectorContext();
    /**
     * Insertion order is kept, so rules are listed in the order they were loaded or added.
     */
    final Set<DetectionRule> _active_rules = new LinkedHashSet<DetectionRule>();
    final List<DetectionRule> _deleted_rules = new ArrayList<DetectionRule>();
    /**
     * Imported rules are tracked apart from the active ones until the next save clears them.
     */
    final Set<DetectionRule> _downloaded_rules = new LinkedHashSet<DetectionRule>();

    /** Reads every rule file; the rules add themselves to the active rules. */
    void loadRules(IProgressMonitor monitor) throws IOException
    {
        List<PreferenceFile> files = _detector_context.getRuleFiles();
        // The task's total is the number of files, and each file read advances the monitor by one.
        monitor.beginTask(TextFactory.getText("DetectionRulesModel.loading"), files.size());
        for (PreferenceFile file : files)
        {
            // The new rule is not kept here; the monitor is advanced once per file whatever the
            // rule does with itself.
            new DetectionRule(file, this);
            monitor.worked(1);
        }
        monitor.done();
    }

    /**
     * Adds a rule read from a properties file at the URL, renamed if its name is taken, then runs
     * the callback. A read error is shown to the user.
     */
    void importRuleFromUrl(Shell shell, URL url, Runnable done)
    {
        Properties props = new Properties();
        // The stream is closed even when loading fails.
        try (InputStream in = url.openStream())
        {
            props.load(in);
        }
        catch (IOException e)
        {
            Debug.log.out("DetectionRulesModel - failed to import " + url, e);
            MessageDialog.openError(shell, TextFactory.getText("DetectionRulesModel.import_failed.title"),
                TextFactory.getText("DetectionRulesModel.import_failed", url, e.getLocalizedMessage()));
            // On a read error no rule is created and the callback is not run.
            return;
        }
        String name = props.getProperty("detector.name");
        // The name is removed so it is not copied into the rule's properties; it is applied
        // through setName instead.
        props.remove("detector.name");
        DetectionRule rule = new DetectionRule(this);
        rule._props.putAll(props);
        if (name != null)
        {
            List<String> taken = new ArrayList<String>();
            // The new rule itself is left out, so its own name never counts as taken.
            for (DetectionRule other : _active_rules)
                if (other != rule)
                    taken.add(other.getName());
            // Without a detector.name entry, the rule keeps whatever name its constructor gave it.
            rule.setName(NameManager.synthesizeName(name, taken));
        }
        // The rule is marked changed at once, as it has no file yet.
        rule._changed = true;
        _downloaded_rules.add(rule);
        // The callback runs only after the rule has been added.
        done.run();
    }

    /** Deletes the files of deleted rules, then saves the changed active ones. */
    IRunnableWithProgress getSaver()
    {
        // The returned work runs only when the caller executes it, for example under a progress
        // dialog; building it writes nothing.
        return monitor -> {
            try
            {
                // Deletions come before saves. If any delete fails, the deleted list is not
                // cleared and no active rule is saved.
                for (DetectionRule rule : _deleted_rules)
                    rule.performDelete();
                // Clearing the list means a second save won't try to delete the same files again.
                _deleted_rules.clear();
                for (DetectionRule rule : _active_rules)
                    rule.performSave();
                _downloaded_rules.clear();
            }
            catch (IOException e)
            {
                // IRunnableWithProgress can only throw InvocationTargetException or
                // InterruptedException, so the IOException is wrapped.
                throw new java.lang.reflect.InvocationTargetException(e);
            }
        };
    }

    /** Drops the edits and reads the saved rules again. */
    void cancelEdits()
    {
        _active_rules.clear();
        _deleted_rules.clear();
        _downloaded_rules.clear();
        try
        {
            // A NullProgressMonitor is used because cancelling has no progress display. A reload
            // error is only logged, which leaves the active rules empty.
            loadRules(new org.eclipse.core.runtime.NullProgressMonitor());
        }
        catch (IOException e)
        {
            Debug.log.out("DetectionRulesModel - failed to reload the rules", e);
        }
    }
}
