/*
 * Keeps the global validation rules in order and moves them to and from a properties file as
 * consecutive "rule.N." groups, each rule writing and reading its own keys. loadFromFile rebuilds
 * the list from the file and puts a status code rule first when the file had none. saveToFile
 * writes the current list back, numbering from zero again.
 */
package com.dalvinia.net.http.validator.global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.dalvinia.filing.PreferenceFile;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The user's global validation rules, kept in a preference file. The built-in status code rule is
 * always on the list.
 */
public class ValidationRuleList
{
	public ValidationRuleList()
	{
		this(new PreferenceFile(new File(SystemProperties.getPreferencesFile("validation_rules.properties"))));
	}

	ValidationRuleList(PreferenceFile file)
	{
		_prefs_file = file;
		// The built-in rule is added up front, so even before any load the list is never empty.
		_rules.add(new StatusCodeValidationRule());
	}

	public List<ValidationRule> getList()
	{
		return _rules;
	}

	/** Replaces the list by the file's rules (only the built-in rule when there is no file). */
	public void loadFromFile() throws IOException
	{
		// This also drops the built-in rule; the end of the method adds it back when the file
		// holds none.
		_rules.clear();
		Properties props = new Properties();
		// Without a source the table stays empty, so the loop adds nothing and the list ends as
		// just the status code rule.
		if (_prefs_file.getSource() != null)
		{
			try (InputStream in = _prefs_file.getSource().openStream())
			{
				props.load(in);
			}
		}
		boolean has_status_rule = false;
		// Loading stops at the first missing index: a file with rule.0 and rule.2 but no rule.1
		// loads only rule.0.
		for (int i = 0; props.getProperty("rule." + i + ".type") != null; i++)
		{
			String key = "rule." + i + ".";
			ValidationRule rule = "status".equals(props.getProperty(key + "type")) ? new StatusCodeValidationRule() : new ContentValidationRule();
			rule.load(props, key);
			has_status_rule |= rule instanceof StatusCodeValidationRule;
			_rules.add(rule);
		}
		if (!has_status_rule)
		{
			// It is inserted at index 0, so the built-in rule comes first when it had to be added.
			_rules.add(0, new StatusCodeValidationRule());
		}
	}

	public void saveToFile() throws IOException
	{
		Properties props = new Properties();
		// Indices always run from 0 without gaps, which is exactly what the loading loop needs to
		// read every rule back.
		for (int i = 0; i < _rules.size(); i++)
		{
			_rules.get(i).store(props, "rule." + i + ".");
		}
		try (OutputStream out = _prefs_file.openDestination())
		{
			props.store(out, "global validation rules");
		}
	}

	public final PreferenceFile _prefs_file;
	private final List<ValidationRule> _rules = new ArrayList<ValidationRule>();
}
