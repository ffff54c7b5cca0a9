package com.renvinia.android;

import com.renvinia.XMLStringBuilder;

/**
 * Writing referenced objects into Connect XML.
 */
public class XMLExport
{
	/**
	 * {@code <tagName>fields</tagName>}; a null item writes an empty element.
	 */
	public static XMLStringBuilder exportToConnectXml(XMLStringBuilder xmlBuilder, ConnectExportable item, String tagName)
	{
		xmlBuilder.appendOpenTag(tagName);
		if (item != null) {
			item.exportToConnectXml(xmlBuilder);
		}
		xmlBuilder.appendCloseTag(tagName);
		return xmlBuilder;
	}
}
