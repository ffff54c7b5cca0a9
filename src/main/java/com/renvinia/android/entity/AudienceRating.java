/*
 * Look-up entity for audience ratings stored in the audiencerating table, adding a core id and a
 * region code to the inherited item and writing itself into connect XML.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AudienceRating.TABLE_NAME)
public class AudienceRating extends LookUpItem {
  private static final String LOG = AudienceRating.class.getName();
  public static final String TABLE_NAME = "audiencerating";
  public static final String COLUMN_NAME_CORE_ID = "coreId";
  public static final String COLUMN_NAME_REGION_CODE = "regionCode";

  @DatabaseField(columnName = COLUMN_NAME_CORE_ID)
  private int coreId;

  @DatabaseField(columnName = COLUMN_NAME_REGION_CODE)
  private String regionCode;

  public void setCoreId(int coreId) {
    this.coreId = coreId;
  }

  public void setRegionCode(String regionCode) {
    this.regionCode = regionCode;
  }

  /**
   * Image file names come from coreId alone: coreId 12 gives 12_logo.png here and 12_icon.png
   * below.
   */
  public String getLogoFileName() {
    return coreId + "_logo.png";
  }

  public String getIconFileName() {
    return coreId + "_icon.png";
  }

  @Override
  public XMLStringBuilder toConnectXML(XMLStringBuilder xmlWriter,
                                      String indentString) {
    // A null or empty display name writes nothing, and the builder comes back unchanged. Otherwise
    // the name, region and core id are written inside one pair of tags.
    if(displayName != null && displayName.length() > 0) {
      xmlWriter.appendOpenTag(indentString);
      xmlWriter.appendWithTagName(this.displayName, "displayname");
      xmlWriter.appendWithTagName(regionCode, "region");
      xmlWriter.appendWithTagName(coreId, "coreid");
      xmlWriter.appendCloseTag(indentString);
    }
    return xmlWriter;
  }
}
