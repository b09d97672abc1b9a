/*
 * Extends the table customization with field-viewer data stored in the same XML document. getXml
 * splices the field data's XML into the base XML before its final closing tag. setFromXml lets the
 * base class and the field data each read the whole string.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * A customization of a {@link FieldViewer}: the table settings plus the field types shown and the
 * tree structure ({@link FieldViewerData}), kept in the same XML.
 */
public class FieldViewerCustomizeData extends CustomizeData
{
	public FieldViewerCustomizeData()
	{
	}

	public FieldViewerCustomizeData(String xml)
	{
		super(xml);
	}

	public FieldViewerData getFieldData()
	{
		// made on first use: the base constructor reads the XML before this class's fields are set
		if (_field_data == null)
			_field_data = new FieldViewerData();
		return _field_data;
	}

	@Override
	public String getXml(boolean visible_columns_only)
	{
		String xml = super.getXml(visible_columns_only);
		// For base XML ending in "</c>", the field data's XML is placed just before "</c>", inside
		// the root element.
		int end = xml.lastIndexOf("</");
		return xml.substring(0, end) + getFieldData().getXml() + xml.substring(end);
	}

	@Override
	public void setFromXml(String xml)
	{
		super.setFromXml(xml);
		getFieldData().setFromXml(xml);
	}

	private FieldViewerData _field_data;
}
