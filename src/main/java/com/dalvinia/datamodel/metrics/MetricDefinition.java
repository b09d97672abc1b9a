/*
 * Describes one metric; the definition's position in a set definition decides where its value sits
 * in each sample.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;

/**
 * One metric of a metric set: its name (unique in a set), description, whether its values are
 * numbers, and how its values are rendered.
 */
public class MetricDefinition implements Serializable
{
	public MetricDefinition(String name, String description, boolean numeric, MetricRenderer renderer)
	{
		_name = name;
		_description = description;
		_numeric = numeric;
		_renderer = renderer;
	}

	public String getName()
	{
		return _name;
	}

	public String getDescription()
	{
		return _description;
	}

	public boolean isNumeric()
	{
		return _numeric;
	}

	public MetricRenderer getRenderer()
	{
		return _renderer;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality and the hash use only the name, so two definitions with the same name but a
		// different description or renderer count as the same metric. MetricSetDefinition's
		// findDefinitionIndex and retainAll depend on this.
		return o instanceof MetricDefinition && ((MetricDefinition) o)._name.equals(_name);
	}

	@Override
	public int hashCode()
	{
		return _name.hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _description;
	private final boolean _numeric;
	private final MetricRenderer _renderer;
}
