package com.renvinia.android.interf;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.database.Database;

/**
 * An item that writes itself into the XML submitted to the online catalogue.
 */
public interface ExportableToCoreXml {
    XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder stringBuilder, String entityTagName, Database database);
}
