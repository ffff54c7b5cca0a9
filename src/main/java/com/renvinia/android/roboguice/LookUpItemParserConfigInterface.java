package com.renvinia.android.roboguice;

import com.renvinia.android.LookUpItemParserConfig;

import java.util.List;

/**
 * Tells the desktop import which pick lists its lookup data file holds: per list, the list tag,
 * the item tag and the item class.
 */
public interface LookUpItemParserConfigInterface
{
	List<LookUpItemParserConfig> getLookUpItemParserConfigs();
}
