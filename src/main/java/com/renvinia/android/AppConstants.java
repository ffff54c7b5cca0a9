/*
 * Per-app configuration that shared code reads. Subclasses supply the names, Connect and template
 * strings, addresses, versions, limits and activity classes. The only logic here derives singular
 * or plural collectible names from a count.
 */
package com.renvinia.android;

import android.net.Uri;

import com.renvinia.android.activity.AddAutoActivity;
import com.renvinia.android.activity.ManagePickListsActivity;
import com.renvinia.android.add.PreFillActivity;
import com.renvinia.android.edit.EditActivity;
import com.renvinia.android.edit.EditMultipleActivity;
import com.renvinia.android.iap.IAPActivity;

import java.util.List;
import java.util.Locale;

/**
 * The values that differ per app (names, tag names, versions, endpoints, activity classes). Each
 * app has its own subclass; shared code reads them from here.
 */
public abstract class AppConstants {

	/** The singular name for a count of one, the plural for any other count. */
	public String collectibleNameForCount(int count) {
		// Only a count of exactly 1 is singular, so 0, 2 and negative counts all use the plural.
		return count == 1 ? getCollectibleName() : getCollectibleNamePlural();
	}

	/** collectibleNameForCount in lower case, e.g. "1 movie", "3 movies". */
	public String collNameLowerCaseForCount(int count) {
		// Locale.ROOT keeps the lower-casing independent of the device language.
		return collectibleNameForCount(count).toLowerCase(Locale.ROOT);
	}

	/**
	 * The bounded wildcards let each app return its own subclass of the shared activity.
	 */
	public abstract Class<? extends AddAutoActivity> getAddAutoClass();

	public abstract Class<? extends EditActivity> getEditActivityClass();

	public abstract Class<? extends EditMultipleActivity> getEditMultipleActivityClass();

	public abstract Class<? extends IAPActivity> getIapActivityClass();

	public abstract Class<? extends ManagePickListsActivity> getManagePickListsActivityClass();

	public abstract Class<? extends PreFillActivity> getPrefillActivityClass();

	public abstract List<String> getStandardManagePickListFavorites();

	public abstract String getAppPrettyName();

	public abstract String getCloudURLAppExtension();

	public abstract String getCloudV2SyncURL();

	public abstract String getCollectibleName();

	public abstract String getCollectibleNamePlural();

	public abstract String getCollectibleTableName();

	public abstract String getCollectibleTemplateInfoString();

	public abstract String getCollectibleTemplateListString();

	public abstract String getConnectSyncAppName();

	public abstract String getConnectUtilAppName();

	public abstract String getConnectXMLCollectibleTagString();

	public abstract String getConnectXMLInfoTagString();

	public abstract String getConnectXMLListTagString();

	public abstract String getDesktopAppName();

	public abstract String getDesktopAppUrl();

	public abstract String getImportZipFileName();

	public abstract String getLocalizedTemplateXML();

	public abstract String getManualURL();

	public abstract String getSignUpWithGoogleServerClientId();

	public abstract String getSubmitToCoreUploadCoverUrlString();

	public abstract String getSubmitToCoreUrlString();

	public abstract String getSupportEmailAddress();

	public abstract String getTemplateMetadataXML();

	public abstract String getZeroConfName();

	public abstract String getZeroConfType();

	public abstract Uri getCloudManualURL();

	public abstract Uri getCloudV2ClearDatabaseSupportURL();

	public abstract Uri getCloudV2DifferentAccountSupportURL();

	public abstract Uri getCloudV2MigrationSupportURL();

	public abstract Uri getManualWarningDirectExportNoSyncURL();

	public abstract boolean getBarcodeInputShouldShowIsbnInput();

	public abstract boolean shouldTakeMediaIdIntoAccountWhenAdding();

	public abstract int getCloudV2FieldSetVersion();

	public abstract int getCoreDataRevision();

	public abstract int getCurrentDatabaseSchemaVersion();

	/**
	 * AppPermissionsManager.getCurrentDatabaseLimit returns this value while the licence is in
	 * free mode without purchases.
	 */
	public abstract int getFreeModeMaxCollectibles();

	public abstract int getZeroConfTXTVers();

	public abstract int getZeroConfVersion();

}
