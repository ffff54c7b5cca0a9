package com.renvinia.android;

import com.renvinia.XMLStringBuilder;

/**
 * An object that writes its fields into the Connect XML of the collectible that refers to it.
 */
public interface ConnectExportable
{
	void exportToConnectXml(XMLStringBuilder xmlBuilder);
}
