package com.renvinia.android.roboguice;

import com.renvinia.android.LookUpItemParserConfig;

import java.util.List;

/**
 * The pick lists an app's desktop import reads, one parser config per list.
 */
public interface LookUpItemParserConfigInterface
{
	List<LookUpItemParserConfig> getLookUpItemParserConfigs();
}
