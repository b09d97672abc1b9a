package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.NameManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Model for the preference file of a single detection rule.
 */
class DetectionRule {
   // ---------------------------------------------------------------------------
   // Instance:
   private PreferenceFile      _preference_file = null;
   /**
    * Only keys this rule sets are stored; testValidity lays them over the defaults.
    */
   final Properties            _props           = new Properties();
   /**
    * Set by name changes, revert and delete; performSave writes only when this is true.
    */
   boolean                     _changed         = false;

   private final DetectionRulesModel _detection_rules;

   /**
    * Instantiates a new, unsaved detection rule with a synthesized name.
    * @param rules The rule set the rule is added to.
    */
   DetectionRule(DetectionRulesModel rules) {
      _detection_rules = rules;
      // The name is made before this rule joins _active_rules, so the rule's own name is not
      // counted as taken.
      createName(null);
      _detection_rules._active_rules.add(this);
   }

   /**
    * Instantiates a detection rule from an existing rule file.
    * @param pref Rule file from which to load properties.
    * @param rules The rule set the rule is added to.
    * @throws IOException If the rule file can't be read.
    */
   DetectionRule(PreferenceFile pref, DetectionRulesModel rules) throws IOException {
      _preference_file = pref;
      _detection_rules = rules;
      InputStream in = pref.getSource().openStream();
      _props.load(in);
      in.close();
      _detection_rules._active_rules.add(this);
   }

   /**
    * Creates an unsaved copy of a rule under a new name.
    */
   DetectionRule(DetectionRule rule) {
      // The copy has no preference file, so its first save creates a new one.
      _detection_rules = rule._detection_rules;
      _props.putAll(rule._props);
      // The copied detector.name is still in use by the source rule, so a different name is
      // synthesized; the copy becomes changed.
      createName(rule.getName());
      _detection_rules._active_rules.add(this);
   }

   /**
    * Checks if the rule has an installed version and differs from it.
    */
   public boolean isRevertable() {
      if(_preference_file == null) { // Not associated with a file
         return false;
      }
      if(_preference_file.getInstalledSource() == null) {
         return false; // No installed version to revert to
      }
      // Properties equality compares all key/value pairs, so key order and file formatting do not
      // matter.
      return !getInstalledVersion().equals(_props);
   }

   /**
    * Gets the properties stored in the installation directory.
    */
   private Properties getInstalledVersion() {
      // On a read error the stack trace is printed and an empty Properties is returned, never
      // null.
      URL location = _preference_file.getInstalledSource();
      Properties props = new Properties();
      try {
         props.load(new InputStreamReader(location.openStream()));
      } catch (IOException e) {
         e.printStackTrace();
      }
      return props;
   }

   /**
    * Reverts current modifications back to what is installed.
    * The rule is then to be interpreted as changed, making
    * sure save saves _props even if it's the same as the default.
    */
   public void revert() {
      if(getInstalledVersion() == null) return ;
      _props.clear();
      _props.putAll(getInstalledVersion());
      // Marked changed so performSave writes the file even if the contents match the installed
      // version.
      _changed = true;
   }

   /**
    * Synthesizes a unique name for this rule and assigns it.
    * @param base The default suggestion.
    */
   private String createName(String base) {
      // Collects the names of the other active rules, skipping those with none.
      ArrayList<String> names = new ArrayList<String>(_detection_rules._active_rules.size());
      for(DetectionRule rule: _detection_rules._active_rules) {
         String name = rule.peekName();
         if(name != null) names.add(name);
      }
      if(base == null) {
         base = TextFactory.getText("DetectionRule.new_rule_name");
      }
      String name = NameManager.synthesizeName(base, names);
      setName(name);
      return name;
   }

   /**
    * Returns the name currently associated with this preference
    * set, or null if there is none yet.
    */
   String peekName() {
      String name = _props.getProperty("detector.name");
      // With no explicit name, a name derived from the rule's file source is used.
      if(name == null && _preference_file != null)
         name = CustomConfigurationRules.getDefaultDetectorName(_preference_file.getSource());
      return name;
   }
   
   /**
    * Retrieves the name of this ASM preference set
    */
   public String getName() {
      String name = peekName();
      if(name == null) {
         // The base is null here, so the localized "new rule" text becomes the base.
         name = createName(name);
      }
      return name;
   }

   /**
    * Sets this preference file's user-visible and user-configurable
    * identifier.
    * @param name The new name.
    */
   public void setName(String name) {
      // Only a real change marks the rule changed; a null name throws.
      if(!name.equals(peekName())) {
         _props.setProperty("detector.name", name);
         _changed = true;
      }
   }

   /**
    * Returns whether the rule can be deleted.
    */
   public boolean isRemovable() {
      return _preference_file == null || _preference_file.isRemovable();
   }

   /**
    * Removes the rule from the active rules and, if it has a file,
    * marks that file for deletion.
    * @return false if the rule's file can't be deleted.
    */
   boolean requestDelete() {
      if(_preference_file != null) {
         // Refused when the file's destination is not its current source; the rule then stays
         // active and unchanged.
         if(!_preference_file.isDestinationCurrentSource()) return false;
         // The file is deleted later by performDelete; until then only this list records the
         // deletion.
         _detection_rules._deleted_rules.add(this);
      }
      _detection_rules._active_rules.remove(this);
      _props.clear();
      _changed = true;
      return true;
   }

   /**
    * Retrives the preference file that this rule is associated with,
    * creating one if needed.
    * @throws IOException If the preference file can't be created.
    */
   private PreferenceFile getPreferenceFile() throws IOException {
      // Created on first save and named after the rule's current name.
      if(_preference_file == null) _preference_file =
            _detection_rules._detector_context.createPreferenceFile(getName());
      return _preference_file;
   }

   void performDelete() {
      if(_preference_file != null) _preference_file.deleteDestination();
   }

   /**
    * Saves this detection rule's property set, if changed.
    */
   void performSave() throws IOException {
      if(!_changed) return; // No change. No point saving it!
      // Rewrites the whole file from _props, with no header comment.
      OutputStream out = new BufferedOutputStream(getPreferenceFile().openDestination());
      _props.store(out, null); // No header comment
      out.close();
      _changed = false;
   }

   /**
    * Checks if values entered into the rule are sufficient to create an ASM detector
    * and reports status.
    */
   IStatus testValidity() {
      Properties test_props = CustomConfigurationRules.createDefaultRuleProperties(_preference_file);
      test_props.putAll(_props);
      try {
         // A rule must give at least one detector or a parser; having neither is only a warning.
         if(FieldAssignmentDetectorContext.loadDetector(test_props, new FieldAssignmentDetectorContext()).size() == 0
            && ParserRegistryConfiguration.loadParser(test_props) == null) {
            return new Status(IStatus.WARNING, "com.dalvinia.wpicore", 0,
                  TextFactory.getText("DetectionRule.test_detector_unspecified", new Object[] { getName() }), null);
         }
      } catch (IllegalArgumentException iae) {
         return new Status(IStatus.WARNING, "com.dalvinia.wpicore", 0,
               TextFactory.getText("DetectionRule.test_detector_illegal_value", new Object[] { getName(), iae.getLocalizedMessage() }), iae);
      } catch (RuntimeException re) {
         return new Status(IStatus.WARNING, "com.dalvinia.wpicore", 0,
               TextFactory.getText("DetectionRule.test_detector_invalid", new Object[] { getName() }), re);
      }
      return Status.OK_STATUS;
   }

}
