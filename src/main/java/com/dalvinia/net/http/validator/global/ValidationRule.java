/*
 * Base of a global validation rule. It holds the enabled flag that every rule shares. It writes
 * that flag, with the subclass's type string, into a Properties table under a key prefix the
 * caller gives. Loading reads back only the flag, and subclasses add the rest.
 */
package com.dalvinia.net.http.validator.global;

import java.util.Properties;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * A rule the user keeps for all testcases: applied to a recorded transaction, it gives the
 * validator that transaction gets (or none).
 */
public abstract class ValidationRule
{
	public boolean getEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	/** A built-in rule, which can be disabled but not removed. */
	public boolean isDefault()
	{
		return false;
	}

	public abstract boolean isValid();

	/** What the rule checks, for the rules table. */
	public abstract String getMessage();

	/** The validator for this recorded transaction, or null when the rule does not apply to it. */
	public abstract HttpValidator createValidator(HttpTransaction recorded);

	/**
	 * ValidationRuleList turns the value "status" back into a StatusCodeValidationRule; any other
	 * stored type is loaded as a ContentValidationRule.
	 */
	abstract String getType();

	/**
	 * Keys are the prefix plus a fixed suffix, so the prefix "rule.0." yields "rule.0.type" and
	 * "rule.0.enabled".
	 */
	void store(Properties props, String key)
	{
		props.setProperty(key + "type", getType());
		props.setProperty(key + "enabled", String.valueOf(_enabled));
	}

	void load(Properties props, String key)
	{
		// An absent enabled key counts as enabled, so the rule loads switched on. Any text other
		// than "true" (case ignored) disables it.
		_enabled = Boolean.parseBoolean(props.getProperty(key + "enabled", "true"));
	}

	private boolean _enabled = true;
}
