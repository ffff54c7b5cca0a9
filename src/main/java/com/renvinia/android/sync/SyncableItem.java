package com.renvinia.android.sync;

import com.renvinia.android.util.FilePathHelper;

/**
 * An item the cloud sync sends and receives, identified by its GUID.
 */
public interface SyncableItem
{
    String getGUID();

    boolean isDirty();

    /**
     * The XML sent to the sync server for this item.
     */
    String getCloudV2XML(FilePathHelper filePathHelper);

    String getCloudV2CoverPath();

    String getCloudV2BackCoverPath();

    /**
     * Name of the item as shown in the sync log.
     */
    String getDisplayString();

    boolean getCloudV2HasCustomCover();

    boolean getCloudV2HasCustomBackCover();

    boolean getCloudV2HasCustomBoxSetCover();

    boolean getCloudV2HasCustomBoxSetBackCover();

    boolean syncableItemIsLinked();
}
