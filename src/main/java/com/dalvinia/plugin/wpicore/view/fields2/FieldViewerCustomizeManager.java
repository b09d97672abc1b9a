/*
 * Customize manager that works with FieldViewerCustomizeData and notifies the registered listeners
 * each time a customization is loaded. The listeners are called only after the base load returns.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;

/**
 * The customize manager of a {@link FieldViewer}: its customizations are
 * {@link FieldViewerCustomizeData}, and loading one tells the {@link CustomizationChangeListener}s.
 */
public class FieldViewerCustomizeManager extends CustomizeManager
{
	public FieldViewerCustomizeManager(FieldViewer viewer, IXViewerFactory factory)
	{
		super(viewer, factory);
	}

	@Override
	public FieldViewerCustomizeData getCurrentCustData()
	{
		// Relies on every customization of this manager being a FieldViewerCustomizeData; any
		// other type throws ClassCastException.
		return (FieldViewerCustomizeData)super.getCurrentCustData();
	}

	@Override
	public void loadCustomization(CustomizeData data)
	{
		super.loadCustomization(data);
		for (CustomizationChangeListener listener : _listeners)
			listener.customizationChanged((FieldViewerCustomizeData)data);
	}

	public void addCustomizationChangeListener(CustomizationChangeListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * A copy-on-write list, so listeners may be added while a notification loop runs without
	 * disturbing that loop.
	 */
	private final List<CustomizationChangeListener> _listeners = new CopyOnWriteArrayList<CustomizationChangeListener>();
}
