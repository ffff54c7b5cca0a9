/*
 * Keeps the app's settings, flags and small bits of cached state in the default SharedPreferences,
 * one key per value, through paired accessors: each getter reads with a fixed default, and each
 * preference setter writes and commits at once. Richer values are turned into primitives on the
 * way in and back on the way out. Enums and options go by identifier or code, dates by millisecond
 * timestamps, prices by an int, and string lists and sets by one newline-joined string. Some
 * getters resolve stored identifiers into objects through providers and managers reached from the
 * CLZApplication that the constructor requires. Add-screen splitter settings are kept outside
 * SharedPreferences, as a map of AddAutoSplitterSettings read from and written to a file.
 */
package com.renvinia.android.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.Template;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.folder.Folder;
import com.renvinia.android.folder.FolderItemSortOption;
import com.renvinia.android.fragment.CollectibleListFragment;
import com.renvinia.android.iap.CovrPriceSubscriptionStatus;
import com.renvinia.android.roboguice.AppThemeProvider;
import com.renvinia.android.roboguice.FolderProvider;
import com.renvinia.android.sorting.SortOption;
import com.renvinia.android.sorting.SortOptionProvider;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract only because of getDefaultThumbViewLayoutStyle. Subclasses reach the same store through
 * the protected fields and the protected key helpers, so their own keys share the one file and the
 * one editor.
 */
public abstract class Prefs {

	/**
	 * Tag for the Log.d calls made by the two counters and by the splitter file writer.
	 */
	private static final String LOG = "PREFS";
	
	/**
	 * Each constant's text is the name its value is saved under in SharedPreferences. Changing a
	 * string strands whatever was saved under the old text, while renaming only the Java constant
	 * is harmless.
	 */
	private static final String LOOKUPITEM_KEY = "LOOKUPITEM_KEY";
	private static final String SEARCH_KEY = "SEARCH_KEY";
	private static final String SORT_KEY = "SORT_KEY";
	private static final String SORT_ASC_KEY = "SORT_ASC_KEY";
	private static final String SERIES_LOOKUPITEM_KEY = "SERIES_LOOKUPITEM_KEY";
	private static final String SERIES_SORT_ASC_KEY = "SERIES_SORT_ASC_KEY";
	/**
	 * Within this class it is read only by the deprecated getOldSavedFolder. The current folder
	 * choice is kept under PREF_KEY_SAVED_FOLDERS as a list of identifiers.
	 */
	@Deprecated
	private static final String FOLDER_KEY = "FOLDER_KEY";
	private static final String VIEWMODE_KEY = "VIEWMODE_KEY";
	
	private static final String STORAGE_KEY = "STORAGE_KEY";
	
	private static final String FIRST_LAUNCH_KEY = "FIRST_LAUNCH_KEY";

	private static final String CLZ_PASSWORD_KEY = "CLZ_PASSWORD_KEY";
	private static final String CLZ_USER_NAME_KEY = "CLZ_USER_NAME_KEY";		
	
	private static final String SCAN_VIBRATE_KEY = "SCAN_VIBRATE_KEY";
	private static final String SCAN_SOUND_KEY = "SCAN_SOUND_KEY";
	private static final String BACKDROP_DOWNLOAD_KEY = "BACKDROP_DOWNLOAD_KEY";
	
	private static final String MANUAL_FOCUS_KEY = "MANUAL_FOCUS_KEY";
	private static final String COLLECTION_STATUS_FILTER_KEY = "COLLECTION_STATUS_FILTER_KEY";
	/**
	 * Holds a native StringSet of CollectionStatus names, unlike most keys here, which hold one
	 * primitive.
	 */
	private static final String PREF_KEY_COLLECTION_STATUS = "PREF_KEY_COLLECTION_STATUS";
	private static final String PREF_KEY_CURRENT_COLLECTION_HASH = "PREF_KEY_CURRENT_COLLECTION_HASH";
	private static final String PREF_KEY_CURRENT_CURRENCY = "PREF_KEY_CURRENT_CURRENCY";

	/**
	 * The sync date is kept as a millisecond timestamp with -1 meaning none. The two counts
	 * default to 0 and the user ID to null.
	 */
	private static final String PREF_KEY_LAST_SYNC_DATE = "PREF_KEY_LAST_SYNC_DATE";
	private static final String PREF_KEY_LAST_UPDATE_COUNT = "PREF_KEY_LAST_UPDATE_COUNT";
	private static final String PREF_KEY_LAST_SYNCED_USERID = "PREF_KEY_LAST_SYNCED_USERID";
	private static final String PREF_KEY_LAST_CLEAR_COUNT = "PREF_KEY_LAST_CLEAR_COUNT";
	
	private static final String PREF_KEY_TEMPLATE = "PREF_KEY_TEMPLATE";
	
	private static final String PREF_KEY_SELECTED_COLLECTIBLE_ID_FOR_DETAIL = "PREF_KEY_SELECTED_COLLECTIBLE_ID_FOR_DETAIL";
	
	private static final String PREF_KEY_FULLVERSION_BOUGHT = "PREF_KEY_FULLVERSION_BOUGHT";
	private static final String PREF_KEY_SHOULD_REGISTER_APP = "PREF_KEY_SHOULD_REGISTER_APP";

	/**
	 * Holds a native StringSet, not the newline-joined string used by the favorites keys further
	 * down.
	 */
	private static final String PREF_KEY_TRANSACTION_IDS = "PREF_KEY_TRANSACTION_IDS";
	
	private static final String PREF_KEY_ADDAUTOTABINDEX = "PREF_KEY_ADDAUTOTABINDEX";
	private static final String PREF_KEY_SHOULD_SHOW_ADDAUTO_NAV_SPINNER = "PREF_KEY_SHOULD_SHOW_ADDAUTO_NAV_SPINNER";
	private static final String PREF_KEY_ANONYMOUS_GUID = "PREF_KEY_ANONYMOUS_GUID";
	private static final String PREF_KEY_NUM_SUCCESSFUL_ADDSESSIONS = "PREF_KEY_NUM_SUCCESSFUL_ADDSESSIONS";
	private static final String PREF_KEY_NUM_SUCCESSFUL_SYNCS = "PREF_KEY_NUM_SUCCESSFUL_SYNCS";
	private static final String PREF_KEY_SHOULD_SHOW_MANUAL_BACKUP = "PREF_KEY_SHOULD_SHOW_MANUAL_BACKUP";
	private static final String PREF_KEY_SHOULD_SHOW_MANUAL_ADDSCREEN = "PREF_KEY_SHOULD_SHOW_MANUAL_ADDSCREEN";
	private static final String PREF_KEY_SHOULD_SHOW_MANUAL_MAIN = "PREF_KEY_SHOULD_SHOW_MANUAL_MAIN";

	private static final String PREF_KEY_DID_BIND_PURCHASE_UNLIMITED = "PREF_KEY_DID_BIND_PURCHASE_UNLIMITED";
	private static final String PREF_KEY_DID_VERIFY_PURCHASE_UNLIMITED = "PREF_KEY_DID_VERIFY_PURCHASE_UNLIMITED";

	private static final String PREF_KEY_SHOULD_SHOW_DIRECT_EXPORT_NO_SYNC = "PREF_KEY_SHOULD_SHOW_DIRECT_EXPORT_NO_SYNC";
	
	private static final String PREF_KEY_THEME_IDENTIFIER = "PREF_KEY_THEME_IDENTIFIER";
	private static final String PREF_KEY_DID_SEARCHV2_CONVERSION = "PREF_KEY_DID_SEARCHV2_CONVERSION";
	private static final String PREF_KEY_AUTOSYNC_ENABLED = "PREF_KEY_AUTOSYNC_ENABLED";
	private static final String PREF_KEY_ADD_AUTO_COLLECTIONSTATUS = "PREF_KEY_ADD_AUTO_COLLECTIONSTATUS";
	
	private static final String PREF_KEY_ADDAUTO_SPLITTER_SETTINGS = "PREF_KEY_ADDAUTO_SPLITTER_SETTINGS";
	/**
	 * Four plain int splitter positions. These are separate from the per-ID float settings that
	 * the splitter file holds.
	 */
	private static final String PREF_KEY_PORTRAIT_SPLIT_1 = "PREF_KEY_PORTRAIT_SPLIT_1";
	private static final String PREF_KEY_PORTRAIT_SPLIT_2 = "PREF_KEY_PORTRAIT_SPLIT_2";
	
	private static final String PREF_KEY_LANDSCAPE_SPLIT_1 = "PREF_KEY_LANDSCAPE_SPLIT_1";
	private static final String PREF_KEY_LANDSCAPE_SPLIT_2 = "PREF_KEY_LANDSCAPE_SPLIT_2";
	
	private static final String PREF_KEY_INITIAL_SYNC_COMPLETED = "PREF_KEY_INITIAL_SYNC_COMPLETED";
	
	private static final String PREF_KEY_USER_DID_START_TRIAL = "PREF_KEY_USER_DID_START_TRIAL";
	private static final String PREF_KEY_DID_MOVE_PLOTNOTES_TO_SEARCH = "PREF_KEY_DID_MOVE_PLOTNOTES_TO_SEARCH";
	
	private static final String PREF_KEY_FOLDER_SORT_OPTION = "PREF_KEY_FOLDER_SORT_OPTION";

	/**
	 * Cached subscription state. Both expiration keys store a millisecond timestamp, with 0
	 * meaning no date.
	 */
	private static final String PREF_KEY_CACHED_EXPIRATION_DATE = "PREF_KEY_CACHED_EXPIRATION_DATE";
	private static final String PREF_KEY_CACHED_GRANDFATHERED = "PREF_KEY_CACHED_GRANDFATHERED";
	private static final String PREF_KEY_CACHED_IN_FREE_MODE = "PREF_KEY_CACHED_IN_FREE_MODE";
	private static final String PREF_KEY_FREE_MODE_ACCESS_TOKEN = "PREF_KEY_FREE_MODE_ACCESS_TOKEN";

	private static final String PREF_KEY_CACHED_COVRPRICE_SUBSCRIPTION_STATUS = "PREF_KEY_CACHED_COVRPRICE_SUBSCRIPTION_STATUS";
	private static final String PREF_KEY_CACHED_COVRPRICE_EXPIRATION_DATE = "PREF_KEY_CACHED_COVRPRICE_EXPIRATION_DATE";
	
	/**
	 * The favorites keys store their entries as one newline-joined string rather than as a native
	 * StringSet, so an entry must not itself contain a newline.
	 */
	private static final String PREF_KEY_EDIT_MULTIPLE_FAVORITES = "PREF_KEY_EDIT_MULTIPLE_FAVORITES";

	private static final String PREF_KEY_FOLDER_FAVORITES = "PREF_KEY_FOLDER_FAVORITES";
	private static final String PREF_KEY_MANAGE_PICK_LIST_FAVORITES = "PREF_KEY_MANAGE_PICK_LIST_FAVORITES";
	private static final String PREF_KEY_CUSTOM_PREFILL_SELECTED = "PREF_KEY_CUSTOM_PREFILL_SELECTED";
	private static final String PREF_KEY_CUSTOM_PREFILL_FAVORITES = "PREF_KEY_CUSTOM_PREFILL_FAVORITES";
	
	private static final String PREF_KEY_ALWAYS_SHOW_QUICKFILL = "PREF_KEY_ALWAYS_SHOW_QUICKFILL";
	
	/**
	 * The deprecated prefill keys stay so their values can still be read through the deprecated
	 * accessors. The purchase date is spread over three int keys, and the price is kept as a
	 * single int.
	 */
	@Deprecated
	private static final String PREF_KEY_PREFILL_LOCATION = "PREF_KEY_PREFILL_LOCATION";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_OWNER = "PREF_KEY_PREFILL_OWNER";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_PURCHASE_DATE_YEAR = "PREF_KEY_PREFILL_PURCHASE_DATE_YEAR";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_PURCHASE_DATE_MONTH = "PREF_KEY_PREFILL_PURCHASE_DATE_MONTH";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_PURCHASE_DATE_DAY = "PREF_KEY_PREFILL_PURCHASE_DATE_DAY";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_PURCHASE_STORE = "PREF_KEY_PREFILL_PURCHASE_STORE";

	@Deprecated
	private static final String PREF_KEY_PREFILL_PURCHASE_PRICE = "PREF_KEY_PREFILL_PURCHASE_PRICE";
	
	@Deprecated
	private static final String PREF_KEY_PREFILL_TAGS = "PREF_KEY_PREFILL_TAGS";
	
	private static final String PREF_KEY_DID_COPY_FIELDDEFAULTS_TO_PREFILL = "PREF_KEY_DID_COPY_FIELDDEFAULTS_TO_PREFILL";
	private static final String PREF_KEY_SORTING_IGNORE_SORT_TITLES = "PREF_KEY_SORTING_IGNORE_SORT_TITLES";
	private static final String PREF_KEY_SORTING_IGNORE_LOOKUP_ITEM_SORT_NAMES = "PREF_KEY_SORTING_IGNORE_LOOKUP_ITEM_SORT_NAMES";
	
	private static final String PREF_KEY_DISPLAY_SHOW_SORT_TITLES = "PREF_KEY_DISPLAY_SHOW_SORT_TITLES";
	private static final String PREF_KEY_DISPLAY_SHOW_SORT_NAMES = "PREF_KEY_DISPLAY_SHOW_SORT_NAMES";
	
	private static final String PREF_KEY_SHOW_BACKDROP_ON_LIST = "PREF_KEY_SHOW_BACKDROP_ON_LIST";
	private static final String PREF_KEY_SHOW_BACKDROP_BEHIND_DETAILS = "PREF_KEY_SHOW_BACKDROP_BEHIND_DETAILS";
	
	/**
	 * Both column counts default to 4 when never set.
	 */
	private static final String PREF_KEY_THUMBVIEW_NUM_THUMBS_PORTRAIT = "PREF_KEY_THUMBVIEW_NUM_THUMBS_PORTRAIT";
	private static final String PREF_KEY_THUMBVIEW_NUM_THUMBS_LANDSCAPE = "PREF_KEY_THUMBVIEW_NUM_THUMBS_LANDSCAPE";
	
	private static final String PREF_KEY_LAST_RUN_VERSION_CODE = "PREF_KEY_LAST_RUN_VERSION_CODE";

	private static final String PREF_KEY_THUMBNAILVIEW_LAYOUT_STYLE = "PREF_KEY_THUMBNAILVIEW_LAYOUT_STYLE";
	private static final String PREF_KEY_DESIRED_THUMBNAIL_WIDTH_DP = "PREF_KEY_DESIRED_THUMBNAIL_WIDTH_DP";
	private static final String PREF_KEY_GREEDO_MAX_ROW_HEIGHT_DP = "PREF_KEY_GREEDO_MAX_ROW_HEIGHT_DP";

	private static final String PREF_KEY_SHAKE_TO_SHUFFLE_ENABLED = "PREF_KEY_SHAKE_TO_SHUFFLE_ENABLED";

	private static final String PREF_KEY_DID_MIGRATE_SOLD_COLLECTION_STATUS = "PREF_KEY_DID_MIGRATE_SOLD_COLLECTION_STATUS";
	private static final String PREF_KEY_DID_REMOVE_OLD_TEMPLATES = "PREF_KEY_DID_REMOVE_OLD_TEMPLATES";

	private static final String PREF_KEY_DOWNLOAD_BACK_COVERS = "PREF_KEY_DOWNLOAD_BACK_COVERS";

	@Deprecated
	private static final String IMDB_APP_KEY = "IMDB_APP_KEY";
	
	/**
	 * The saved text says HIDE, but the value is read and written as a show flag that defaults to
	 * true. The text must stay as it is, or existing values are lost.
	 */
	private static final String PREF_KEY_SHOW_INDEX_IN_UI = "PREF_KEY_HIDE_INDEX";
	private static final String PREF_KEY_SHOW_MYRATING_IN_UI = "PREF_KEY_SHOW_MYRATING";
	
	private static final String PREF_KEY_SHOW_CORE_UPDATE_SETTINGS = "PREF_KEY_SHOW_CORE_UPDATE_SETTINGS";
	
	/**
	 * Holds newline-joined folder identifiers, written by setSelectedFolders and resolved back by
	 * getSelectedFolders.
	 */
	private static final String PREF_KEY_SAVED_FOLDERS = "PREF_KEY_SAVED_FOLDERS";
	private static final String PREF_KEY_SELECTED_FOLDERITEMS = "PREF_KEY_SELECTED_FOLDERITEMS";
	private static final String PREF_KEY_FOLDER_ITEM = "PREF_KEY_FOLDER_ITEM";
	private static final String PREF_KEY_SUB_FOLDER_ITEM = "PREF_KEY_SUB_FOLDER_ITEM";
	private static final String PREF_KEY_FOLDERITEM_ALL_COLLECTIBLES_SELECTED = "PREF_KEY_FOLDERITEM_ALL_COLLECTIBLES_SELECTED";
	private static final String PREF_KEY_DID_APPLY_DEFAULT_MULTILEVEL_FOLDERSETS = "PREF_KEY_DID_APPLY_DEFAULT_MULTILEVEL_FOLDERSETS";
	private static final String PREF_KEY_DID_POP_UP_SYNC_SUGGESTION_DIALOG = "PREF_KEY_DID_POP_UP_SYNC_SUGGESTION_DIALOG";
	
	private static final String PREF_KEY_SHOW_BACKUP_SUGGESTION_BAR = "PREF_KEY_SHOW_BACKUP_SUGGESTION_BAR";
	private static final String PREF_KEY_SHOW_ON_SCREEN_SYNC_BUTTON = "PREF_KEY_SHOW_ON_SCREEN_SYNC_BUTTON";
	private static final String PREF_KEY_SHOW_UNSAVED_BARCODE_RESULT_DIALOG = "PREF_KEY_SHOW_UNSAVED_BARCODE_RESULT_DIALOG";

	private static final String PREF_KEY_SHOW_COLLECTIONS_BAR = "PREF_KEY_SHOW_COLLECTIONS_BAR";
	private static final String PREF_KEY_SHOW_FREEMODE_BAR_IN_MAIN = "PREF_KEY_SHOW_FREEMODE_BAR_IN_MAIN";
	
	private static final String PREF_KEY_FOCUSED_COLLECTIBLE_ID = "PREF_KEY_FOCUSED_COLLECTIBLE_ID";
	
	/**
	 * Opened once in the constructor from the application's default SharedPreferences, and read by
	 * every getter.
	 */
	protected SharedPreferences mSharedPreferences;
	/**
	 * The single Editor shared by all setters. Each put is followed by commit, which writes
	 * synchronously, so a value is stored before the setter returns. Any other pending puts on
	 * this editor are written out with it.
	 */
	protected SharedPreferences.Editor mEditor;
	
	/**
	 * Source of the providers, managers and file helper that turn stored identifiers back into
	 * objects.
	 */
	protected CLZApplication mCLZApplication;
	
	/**
	 * The cast requires the Application to be a CLZApplication. Any other type throws
	 * ClassCastException here, after the preferences and the editor are already open.
	 */
	public Prefs(Application application) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
		mEditor = mSharedPreferences.edit();
		
		mCLZApplication = (CLZApplication)application;
	}
	
	/**
	 * Returns -1 when nothing was saved, while getSelectedCollectibleIDForDetail below returns 0.
	 * Callers must test the sentinel that matches the getter they use.
	 */
	public int getFocusedCollectibleUniqueID() {
		return mSharedPreferences.getInt(PREF_KEY_FOCUSED_COLLECTIBLE_ID, -1);
	}

	public void setFocusedCollectibleUniqueID(int itemID) {
		setIntForKey(PREF_KEY_FOCUSED_COLLECTIBLE_ID, itemID);
	}
	
	public int getSelectedCollectibleIDForDetail() {
		return mSharedPreferences.getInt(PREF_KEY_SELECTED_COLLECTIBLE_ID_FOR_DETAIL, 0);
	}
	
	public void setSelectedCollectibleIDForDetail(int id) {
		setIntForKey(PREF_KEY_SELECTED_COLLECTIBLE_ID_FOR_DETAIL, id);
	}
	
	/**
	 * Rebuilds the enum set from the stored names. A name for which CollectionStatus.getEnum gives
	 * null is dropped, so three stored names with one unknown yield two statuses. With nothing
	 * saved, the result is an empty set.
	 */
	public Set<CollectionStatus> getSavedCollectionStatuses() {
		Set<String> defaultSet = new HashSet<String>();
		Set<String> collectionStatusStrings = mSharedPreferences.getStringSet(PREF_KEY_COLLECTION_STATUS, defaultSet);
		Set<CollectionStatus> collectionStatusSet = new HashSet<>();
		for(String collectionStatusString : collectionStatusStrings) {
			CollectionStatus collectionStatus = CollectionStatus.getEnum(collectionStatusString);
			if(collectionStatus != null) {
				collectionStatusSet.add(collectionStatus);
			}
		}
		return collectionStatusSet;
	}
	
	/**
	 * Stores each status by name(), the same text that getSavedCollectionStatuses hands back to
	 * getEnum. A null set throws NullPointerException in the loop before anything is written.
	 */
	public void setSavedCollectionStatuses(Set<CollectionStatus> collectionStatusSet) {
		Set<String> collectionStatusStrings = new HashSet<>();
		for(CollectionStatus status : collectionStatusSet) {
			collectionStatusStrings.add(status.name());
		}

		mEditor.putStringSet(PREF_KEY_COLLECTION_STATUS, collectionStatusStrings);
		mEditor.commit();
	}
	
	/**
	 * Base writers used by most newer accessors and by subclasses. Each one stores a single value
	 * under the given key and commits it at once.
	 */
	protected void setStrForKey(String key, String value) {
		mEditor.putString(key, value);
		mEditor.commit();
	}
	
	protected void setBoolForKey(String key, boolean value) {
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}
	
	protected void setIntForKey(String key, int value) {
		mEditor.putInt(key, value);
		mEditor.commit();
	}
	
	protected void setLongForKey(String key, long value) {
		mEditor.putLong(key, value);
		mEditor.commit();
	}
	
	protected void setFloatForKey(String key, float value) {
		mEditor.putFloat(key, value);
		mEditor.commit();
	}

	
	/**
	 * Defaults to ascending when no order was saved.
	 */
	public boolean getSavedSortOrderIsAscending(int sortID) {
		return mSharedPreferences.getBoolean(SORT_ASC_KEY, true);
	}
	
	public void setSavedSortOrderIsAscending(boolean isAscending, int sortID) {
		mEditor.putBoolean(SORT_ASC_KEY, isAscending);
		mEditor.commit();
	}
	
	public boolean getSavedSeriesSortOrderIsAscending() {
		return mSharedPreferences.getBoolean(SERIES_SORT_ASC_KEY, true);
	}
	
	public void setSavedSeriesSortOrderIsAscending(boolean isAscending) {
		mEditor.putBoolean(SERIES_SORT_ASC_KEY, isAscending);
		mEditor.commit();
	}

	/**
	 * Returns null when no identifier is stored or the stored one is empty. Otherwise it returns
	 * whatever the FolderProvider gives for that identifier.
	 */
	@Deprecated
	public Folder getOldSavedFolder() {
		FolderProvider folderProvider = mCLZApplication.getFolderProvider();
		
		String folderIdentifier = mSharedPreferences.getString(FOLDER_KEY, null);
		if (StringUtils.isNotEmpty(folderIdentifier)) {
			return folderProvider.getFolderWithIdentifier(folderIdentifier);
		} else {
			return null;
		}
	}
	
	/**
	 * -1 means no look-up item was saved.
	 */
	public int getSavedLookUpItem() {
		return mSharedPreferences.getInt(LOOKUPITEM_KEY, -1);
	}
	
	public void setSavedLookUpItem(int lookUpItemID) {
		mEditor.putInt(LOOKUPITEM_KEY, lookUpItemID);
		mEditor.commit();
	}

	/**
	 * Defaults to an empty string rather than null, so callers can use the result without a null
	 * check.
	 */
	public String getSavedSearchString() {
		return mSharedPreferences.getString(SEARCH_KEY, "");
	}

	public void setSavedSearchString(String search) {
		mEditor.putString(SEARCH_KEY, search);
		mEditor.commit();
	}
	
	/**
	 * An absent or empty identifier falls back to the provider's default sort option. Any other
	 * identifier is passed to the provider as it is.
	 */
	public SortOption getSavedSortOptionConfig(int sortID) {
		SortOptionProvider sortOptionProvider = mCLZApplication.getSortOptionProvider();
		
		String sortIdentifier = mSharedPreferences.getString(SORT_KEY, null);
		if (StringUtils.isNotEmpty(sortIdentifier)) {
			return sortOptionProvider.getSortOptionWithIdentifier(sortIdentifier);
		} else {
			return sortOptionProvider.getDefaultSortOption();
		}
	}
	
	public void setSavedSortOptionConfig(SortOption sortOption, int sortID) {
		mEditor.putString(SORT_KEY, sortOption.getSortOptionIdentifier());
		mEditor.commit();
	}
	
	/**
	 * When nothing is stored, null is passed to viewModeForIdentifier. Any null result is replaced
	 * by the default view mode.
	 */
	public CollectibleListFragment.ViewMode getSavedViewMode() {
		CollectibleListFragment.ViewMode theViewMode = CollectibleListFragment.ViewMode.viewModeForIdentifier(mSharedPreferences.getString(VIEWMODE_KEY, null));
		if (theViewMode == null) {
			theViewMode = CollectibleListFragment.ViewMode.getDefaultViewMode();
		}
		return theViewMode; 
	}
	
	/**
	 * Stores the identifier that getSavedViewMode later passes back to viewModeForIdentifier.
	 */
	public void setSavedViewMode(CollectibleListFragment.ViewMode viewMode) {
		mEditor.putString(VIEWMODE_KEY, viewMode.getIdentifier());
		mEditor.commit();
	}
	
	/**
	 * Defaults to the persist string of INTERNAL, so an unset value resolves the same as an
	 * explicit internal choice.
	 */
	@Deprecated
	public FilePathHelper.SaveLocation getSaveLocation() {
		String persistString = mSharedPreferences.getString(STORAGE_KEY, FilePathHelper.SaveLocation.INTERNAL.getPersistString());
		return FilePathHelper.SaveLocation.getLocationFromPersistanceString(persistString);
	}
	
	@Deprecated
	public void setSaveLocation(FilePathHelper.SaveLocation saveLocation) {
		mEditor.putString(STORAGE_KEY, saveLocation.getPersistString());
		mEditor.commit();
	}
	
	/**
	 * Reading also clears the flag. The first call ever returns true and writes false, so every
	 * later call returns false, even within the same launch. Call it once and keep the result.
	 */
	public boolean isFirstLaunch() {
		boolean isFirstLaunch = mSharedPreferences.getBoolean(FIRST_LAUNCH_KEY, true);
		mEditor.putBoolean(FIRST_LAUNCH_KEY, false);
		mEditor.commit();
		return isFirstLaunch;
	}
	
	/**
	 * Returns an empty string, not null, when no user name was saved.
	 */
	public String getClzUserName() {
		return mSharedPreferences.getString(CLZ_USER_NAME_KEY, "");
	}
	
	public void setClzUserName(String userName) {
		mEditor.putString(CLZ_USER_NAME_KEY, userName);		
		mEditor.commit();
	}
	
	@Deprecated
	public String getClzPassword() {
		return mSharedPreferences.getString(CLZ_PASSWORD_KEY, "");
	}
	
	@Deprecated
	public void setClzPassword(String password) {
		mEditor.putString(CLZ_PASSWORD_KEY, password);
		mEditor.commit();
	}
	
	public boolean getScanVibrateEnabled() {
		return mSharedPreferences.getBoolean(SCAN_VIBRATE_KEY, true);
	}
	
	public void setScanVibrateEnabled(boolean enabled) {
		mEditor.putBoolean(SCAN_VIBRATE_KEY, enabled);
		mEditor.commit();
	}
	
	public boolean getScanSoundEnabled() {
		return mSharedPreferences.getBoolean(SCAN_SOUND_KEY, true);
	}
	
	public void setScanSoundEnabled(boolean enabled) {
		mEditor.putBoolean(SCAN_SOUND_KEY, enabled);
		mEditor.commit();
	}
	
	public boolean getBackdropDownloadEnabled() {
		return mSharedPreferences.getBoolean(BACKDROP_DOWNLOAD_KEY, true);
	}
	
	public void setBackdropDownloadEnabled(boolean enabled) {
		mEditor.putBoolean(BACKDROP_DOWNLOAD_KEY, enabled);
		mEditor.commit();
	}

	public boolean getManualFocusEnabled() {
		return mSharedPreferences.getBoolean(MANUAL_FOCUS_KEY, false);
	}
	
	public void setManualFocusEnabled(boolean enabled) {
		mEditor.putBoolean(MANUAL_FOCUS_KEY, enabled);
		mEditor.commit();
	}

	/**
	 * A stored timestamp of zero or less means no date. So this returns null both for the -1
	 * default and for a value cleared with setLastSyncDate(null).
	 */
	public Date getLastSyncDate() {
		long lastSyncTime = mSharedPreferences.getLong(PREF_KEY_LAST_SYNC_DATE, -1);
		if (lastSyncTime > 0) {
			return new Date(lastSyncTime);
		}
		return null;
	}

	/**
	 * A null date is saved as -1, the value getLastSyncDate treats as unset. A date of 1000 ms is
	 * saved as 1000 and read back as the same Date.
	 */
	public void setLastSyncDate(Date date) {
		long lastSyncTimestamp = date != null ? date.getTime() : -1;
		mEditor.putLong(PREF_KEY_LAST_SYNC_DATE, lastSyncTimestamp);
		mEditor.commit();
	}
	
	public int getLastUpdateCount() {
		return mSharedPreferences.getInt(PREF_KEY_LAST_UPDATE_COUNT, 0);
	}
	
	public void setLastUpdateCount(int updateCount) {
		mEditor.putInt(PREF_KEY_LAST_UPDATE_COUNT, updateCount);
		mEditor.commit();		
	}

	/**
	 * Returns null, not an empty string, when no user has synced.
	 */
	public String getLastSyncedUserID() {
		return mSharedPreferences.getString(PREF_KEY_LAST_SYNCED_USERID, null);
	}
	
	public void setLastSyncedUserID(String lastSyncedUserID) {
		mEditor.putString(PREF_KEY_LAST_SYNCED_USERID, lastSyncedUserID);
		mEditor.commit();
	}
	
	public int getLastClearCount() {
		return mSharedPreferences.getInt(PREF_KEY_LAST_CLEAR_COUNT, 0);
	}
	
	public void setLastClearCount(int clearCount) {
		mEditor.putInt(PREF_KEY_LAST_CLEAR_COUNT, clearCount);
		mEditor.commit();
	}
	
	/**
	 * Returns -1 when no template was saved. getTemplate passes that same value to the template
	 * provider.
	 */
	public int getTemplateId() {
		return mSharedPreferences.getInt(PREF_KEY_TEMPLATE, -1);
	}
	
	public Template getTemplate() {
		int templateID = mSharedPreferences.getInt(PREF_KEY_TEMPLATE, -1);
		return mCLZApplication.getTemplateProvider().getTemplateForID(templateID);
	}
	
	/**
	 * Saves only the template's ID, which getTemplate resolves back through the template provider.
	 * A null template throws NullPointerException.
	 */
	public void setTemplate(Template template) {
		mEditor.putInt(PREF_KEY_TEMPLATE, template.getID());
		mEditor.commit();
	}

	public boolean shouldShowDirectExportNoSyncDialog() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_DIRECT_EXPORT_NO_SYNC, true);
	}
	
	public void setShouldShowDirectExportNoSyncDialog(boolean shouldShow) {
		mEditor.putBoolean(PREF_KEY_SHOULD_SHOW_DIRECT_EXPORT_NO_SYNC, shouldShow);
		mEditor.commit();
	}

	/**
	 * The purchase and registration flags default to false until a setter stores true.
	 */
	public boolean fullVersionBought() {
		return mSharedPreferences.getBoolean(PREF_KEY_FULLVERSION_BOUGHT, false);
	}
	
	public void setFullVersionBought(boolean fullVersionBought) {
		mEditor.putBoolean(PREF_KEY_FULLVERSION_BOUGHT, fullVersionBought);
		mEditor.commit();
	}
	
	public boolean shouldRegisterFullVersion() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_REGISTER_APP, false);
	}
	
	public void setShouldRegisterFullVersion(boolean shouldRegister) {
		mEditor.putBoolean(PREF_KEY_SHOULD_REGISTER_APP, shouldRegister);
		mEditor.commit();
	}

	/**
	 * The returned set is the one held by SharedPreferences, not a copy. Treat it as read-only and
	 * save changes back with putStringSet on a new set.
	 */
	public Set<String> getTransactionIDs() {
		Set<String> defaultVal = new HashSet<>();
		return mSharedPreferences.getStringSet(PREF_KEY_TRANSACTION_IDS, defaultVal);
	}
	
	/**
	 * Removing an ID that is not present still writes the same set back and commits, and raises no
	 * error.
	 */
	public void removeTransactionID(String transactionID) {
		Set<String> defaultVal = new HashSet<>();
		// copy, the set returned by getStringSet must not be modified
		Set<String> transactionIDs = new HashSet<>(mSharedPreferences.getStringSet(PREF_KEY_TRANSACTION_IDS, defaultVal));
		transactionIDs.remove(transactionID);
		
		mEditor.putStringSet(PREF_KEY_TRANSACTION_IDS, transactionIDs);
		mEditor.commit();
	}
	
	/**
	 * Defaults to 0 when no tab index was saved.
	 */
	public int getLastAddAutoTabIndex() {
		return mSharedPreferences.getInt(PREF_KEY_ADDAUTOTABINDEX, 0);
	}
	
	public void setLastAddAutoTabIndex(int index) {
		mEditor.putInt(PREF_KEY_ADDAUTOTABINDEX, index);
		mEditor.commit();
	}

	public boolean shouldShowAddAutoNavSpinner() { 
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_ADDAUTO_NAV_SPINNER, true);
	}
	
	public void setShouldShowAddAutoNavSpinner(boolean shouldShow) {
		mEditor.putBoolean(PREF_KEY_SHOULD_SHOW_ADDAUTO_NAV_SPINNER, shouldShow);
		mEditor.commit();
	}
	
	/**
	 * Created lazily. The first call generates a random UUID string and stores it, and later calls
	 * return that same string until the preferences are cleared.
	 */
	public String getAnonymousGUID() {
		String guid = mSharedPreferences.getString(PREF_KEY_ANONYMOUS_GUID, null);
		if (guid == null) {
			UUID newUUID = UUID.randomUUID();
			guid = newUUID.toString();
			mEditor.putString(PREF_KEY_ANONYMOUS_GUID, guid);
			mEditor.commit();
		}
		return guid;
	}
	
	public int getNumberOfSuccessfulAddSessions() {
		return mSharedPreferences.getInt(PREF_KEY_NUM_SUCCESSFUL_ADDSESSIONS, 0);
	}
	
	/**
	 * Reads, adds one and writes back, so a count of 0 becomes 1 and is logged as 1. Because this
	 * is plain int arithmetic, a count at Integer.MAX_VALUE would wrap to Integer.MIN_VALUE.
	 */
	public void incrementNumberOfSuccessfulAddSessions() {
		int numberOfSuccessfulAddSessions = getNumberOfSuccessfulAddSessions();
		numberOfSuccessfulAddSessions++;
		Log.d(LOG, "Num successful add sessions: " + numberOfSuccessfulAddSessions);
		mEditor.putInt(PREF_KEY_NUM_SUCCESSFUL_ADDSESSIONS, numberOfSuccessfulAddSessions);
		mEditor.commit();
	}
	
	public int getNumberOfSuccessfulSyncSessions() {
		return mSharedPreferences.getInt(PREF_KEY_NUM_SUCCESSFUL_SYNCS, 0);
	}

	/**
	 * Same read, add and write steps as the add-session counter, applied to the sync count.
	 */
	public void incrementNumberOfSuccessfulSyncSessions() {
		int numberOfSuccessfulSyncSessions = getNumberOfSuccessfulSyncSessions();
		numberOfSuccessfulSyncSessions++;
		Log.d(LOG, "Num successful sync sessions: " + numberOfSuccessfulSyncSessions);
		mEditor.putInt(PREF_KEY_NUM_SUCCESSFUL_SYNCS, numberOfSuccessfulSyncSessions);
		mEditor.commit();
	}
	
	/**
	 * Each of the three manual flags reads true until its setter stores false.
	 */
	public boolean shouldShowManualMain() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_MAIN, true);
	}
	
	public void setShouldShowManualMain(boolean shouldShow) {
		mEditor.putBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_MAIN, shouldShow);
		mEditor.commit();
	}
	
	public boolean shouldShowManualBackup() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_BACKUP, true);
	}
	
	public void setShouldShowManualBackup(boolean shouldShow) {
		mEditor.putBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_BACKUP, shouldShow);
		mEditor.commit();
	}

	public boolean shouldShowManualAddAuto() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_ADDSCREEN, true);
	}
	
	public void setShouldShowManualAddAuto(boolean shouldShow) {
		mEditor.putBoolean(PREF_KEY_SHOULD_SHOW_MANUAL_ADDSCREEN, shouldShow);
		mEditor.commit();
	}


	public boolean didBindPurchaseUnlimited() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_BIND_PURCHASE_UNLIMITED, false);
	}
	
	public void setDidBindPurchaseUnlimited(boolean didBind) {
		mEditor.putBoolean(PREF_KEY_DID_BIND_PURCHASE_UNLIMITED, didBind);
		mEditor.commit();
	}
	
	public boolean didVerifyPurchaseUnlimited() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_VERIFY_PURCHASE_UNLIMITED, false);
	}
	
	public void setDidVerifyPurchaseUnlimited(boolean didVerify) {
		mEditor.putBoolean(PREF_KEY_DID_VERIFY_PURCHASE_UNLIMITED, didVerify);
		mEditor.commit();
	}
	
	public void setDidSearchV2Conversion(boolean didSearchConvert) {
		setBoolForKey(PREF_KEY_DID_SEARCHV2_CONVERSION, didSearchConvert);
	}

	public boolean didSearchV2Conversion() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_SEARCHV2_CONVERSION, false);
	}

	/**
	 * When no theme identifier is stored, DEFAULT_LIGHT is applied first. Its preferred template,
	 * if any, is saved, the cached XSL of the main template is invalidated, and then the theme's
	 * identifier is saved. The XSL cache is dropped only after the new template ID is stored.
	 */
	public AppThemeProvider.Theme getCurrentTheme() {
		AppThemeProvider appThemeProvider = mCLZApplication.getAppThemeProvider();
		CachedXSLTransformer mainTemplateXSLTransformer = mCLZApplication.getMainTemplateXSLTransformer();
		
		String themeIdentifier = mSharedPreferences.getString(PREF_KEY_THEME_IDENTIFIER, null);
		
		if (themeIdentifier == null) {
			AppThemeProvider.Theme defaultTheme = AppThemeProvider.DEFAULT_LIGHT;
			
			// A null preferred template leaves both the saved template and the XSL cache
			// unchanged.
			Template preferredTemplate = defaultTheme.getPreferredTemplate();
			if (preferredTemplate != null) {
				setTemplate(preferredTemplate);
				
				mainTemplateXSLTransformer.invalidateCachedXSL();
			}
			setCurrentTheme(defaultTheme);
		}
		
		return appThemeProvider.getThemeForIdentifier(themeIdentifier);
	}
	
	/**
	 * Stores only the identifier, which getCurrentTheme resolves through AppThemeProvider.
	 */
	public void setCurrentTheme(AppThemeProvider.Theme currentTheme) {
		setStrForKey(PREF_KEY_THEME_IDENTIFIER, currentTheme.getThemeIdentifier());
	}
	
	/**
	 * Loads the whole splitter file on every call and returns this ID's entry. It returns null
	 * when the map has no entry for the ID, including when getFromFile produced nothing.
	 */
	public AddAutoSplitterSettings getAddAutoSplitterSettingsForID(String addAutoIDString) {
		FilePathHelper filePathHelper = mCLZApplication.getFilePathHelper();
		HashMap<String, AddAutoSplitterSettings> splitterSettings = getAllSplitterSettings(filePathHelper);
		return splitterSettings.get(addAutoIDString);
	}
	
	/**
	 * Updates the whole file: the map is loaded, this ID's entry is added or replaced, and all
	 * entries are written back, so entries for other IDs are kept. A failed write is only logged.
	 */
	public void setAddAutoSplitterSettingsForID(AddAutoSplitterSettings splitterSettings, String addAutoIDString) {
		FilePathHelper filePathHelper = mCLZApplication.getFilePathHelper();
		HashMap<String, AddAutoSplitterSettings> allSplitterSettings = getAllSplitterSettings(filePathHelper);
		
		allSplitterSettings.put(addAutoIDString, splitterSettings);
		
		saveSplitterSettings(allSplitterSettings, filePathHelper);
	}
	
	/**
	 * Load add auto splitter settings from file, do not call from UI thread.
	 */
	private HashMap<String, AddAutoSplitterSettings> getAllSplitterSettings(FilePathHelper filePathHelper) {
		// A null result from getFromFile becomes an empty map, so both public callers can get and
		// put without null checks.
		ObjectPersister<HashMap<String, AddAutoSplitterSettings>> op = new ObjectPersister<>(filePathHelper.getAddAutoSplitterSettingsPath());
		// Because of type erasure, only the HashMap type is checked by this cast. Keys or values
		// of other types would fail later, when an entry is used.
		@SuppressWarnings("unchecked") HashMap<String, AddAutoSplitterSettings> settings = (HashMap<String, AddAutoSplitterSettings>)op.getFromFile();
		if (settings == null) {
			settings = new HashMap<String, AddAutoSplitterSettings>();
		}
		return settings;
	}

	/**
	 * Save add auto splitter settings to file, do not call from UI thread.
	 */
	private void saveSplitterSettings(HashMap<String, AddAutoSplitterSettings> settings, FilePathHelper filePathHelper) {
		// Uses the same path as getAllSplitterSettings. The boolean from writeToFile is the only
		// failure signal here, and it is only logged.
		ObjectPersister<HashMap<String, AddAutoSplitterSettings>> op = new ObjectPersister<>(filePathHelper.getAddAutoSplitterSettingsPath());
		if (op.writeToFile(settings) == false) {
			Log.d(LOG, "Unable to write add auto splitter settings to file");
		}
	}
	
	public boolean autoSyncEnabled() {
		return mSharedPreferences.getBoolean(PREF_KEY_AUTOSYNC_ENABLED, false);
	}
	
	public void setAutoSyncEnabled(boolean enabled) {
		mEditor.putBoolean(PREF_KEY_AUTOSYNC_ENABLED, enabled);
		mEditor.commit();
	}
	
	/**
	 * Defaults to the code of IN_COLLECTION. A stored code that getCollectionStatusForCode cannot
	 * map also falls back to IN_COLLECTION, so this never returns null.
	 */
	public CollectionStatus getAddAutoCollectionStatus() {
		int code = mSharedPreferences.getInt(PREF_KEY_ADD_AUTO_COLLECTIONSTATUS, CollectionStatus.IN_COLLECTION.getCode());
		CollectionStatus status = CollectionStatus.getCollectionStatusForCode(code);
		if (status == null) {
			status = CollectionStatus.IN_COLLECTION;
		}
		return status;
	}
	
	/**
	 * Saves the numeric code that getAddAutoCollectionStatus decodes.
	 */
	public void setAddAutoCollectionStatus(CollectionStatus status) {
		setIntForKey(PREF_KEY_ADD_AUTO_COLLECTIONSTATUS, status.getCode());
	}
	
	/**
	 * All four splitter positions default to 0 when never set.
	 */
	public int getPortraitSplitter1Position() {
		return mSharedPreferences.getInt(PREF_KEY_PORTRAIT_SPLIT_1, 0);
	}
	
	public void setPortraitSplitter1Position(int position) {
		setIntForKey(PREF_KEY_PORTRAIT_SPLIT_1, position);
	}
	
	public int getPortraitSplitter2Position() {
		return mSharedPreferences.getInt(PREF_KEY_PORTRAIT_SPLIT_2, 0);
	}
	
	public void setPortraitSplitter2Position(int position) {
		setIntForKey(PREF_KEY_PORTRAIT_SPLIT_2, position);
	}
	
	public int getLandscapeSplitter1Position() {
		return mSharedPreferences.getInt(PREF_KEY_LANDSCAPE_SPLIT_1, 0);
	}
	
	public void setLandscapeSplitter1Position(int position) {
		setIntForKey(PREF_KEY_LANDSCAPE_SPLIT_1, position);
	}
	
	public int getLandscapeSplitter2Position() {
		return mSharedPreferences.getInt(PREF_KEY_LANDSCAPE_SPLIT_2, 0);
	}
	
	public void setLandscapeSplitter2Position(int position) {
		setIntForKey(PREF_KEY_LANDSCAPE_SPLIT_2, position);
	}
	
	public boolean userDidStartTrial() {
		return mSharedPreferences.getBoolean(PREF_KEY_USER_DID_START_TRIAL, false);
	}
	
	public void setUserDidStartTrial(boolean userDidStartTrial) {
		setBoolForKey(PREF_KEY_USER_DID_START_TRIAL, userDidStartTrial);
	}
	
	/**
	 * Returns an empty string when no collection hash was stored.
	 */
	public String getCurrentCollectionHash() {
		return mSharedPreferences.getString(PREF_KEY_CURRENT_COLLECTION_HASH, "");
	}
	
	public void setCurrentCollectionHash(String collectionHash) {
		setStrForKey(PREF_KEY_CURRENT_COLLECTION_HASH, collectionHash);
	}
	
	public boolean didMovePlotNoteToSearchFields() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_MOVE_PLOTNOTES_TO_SEARCH, false);
	}
	
	public void setDidMovePlotNotesToSearch(boolean didMove) {
		setBoolForKey(PREF_KEY_DID_MOVE_PLOTNOTES_TO_SEARCH, didMove);
	}
	
	/**
	 * Defaults to the identifier of DEFAULT, so an unset value resolves the same as an explicit
	 * DEFAULT choice.
	 */
	public FolderItemSortOption getCurrentFolderSortOption() {
		String sortOptionIdentifier = mSharedPreferences.getString(PREF_KEY_FOLDER_SORT_OPTION, FolderItemSortOption.DEFAULT.getIdentifier());
		return FolderItemSortOption.getFolderSortOptionForIdentifier(sortOptionIdentifier);
	}
	
	public void setCurrentFolderSortOption(FolderItemSortOption sortOption) {
		setStrForKey(PREF_KEY_FOLDER_SORT_OPTION, sortOption.getIdentifier());
	}
	
	/**
	 * Uses 0 as the no-date value, so any stored value that is not positive gives null.
	 */
	public Date getCachedExpirationDate() {
		long timeStamp = mSharedPreferences.getLong(PREF_KEY_CACHED_EXPIRATION_DATE, 0);
		if (timeStamp > 0) {
			return new Date(timeStamp);
		}
		return null;
	}
	
	/**
	 * A null date stores 0, which the getter turns back into null.
	 */
	public void setCachedExpirationDate(Date cachedExpirationDate) {
		setLongForKey(PREF_KEY_CACHED_EXPIRATION_DATE, cachedExpirationDate != null ? cachedExpirationDate.getTime() : 0);
	}
	
	public boolean getCachedIsGrandfathered() {
		return mSharedPreferences.getBoolean(PREF_KEY_CACHED_GRANDFATHERED, false);
	}
	
	public void setCachedIsGrandfathered(boolean cachedIsGrandfathered) {
		setBoolForKey(PREF_KEY_CACHED_GRANDFATHERED, cachedIsGrandfathered);
	}
	
	public boolean getCachedIsInFreeMode() {
		return mSharedPreferences.getBoolean(PREF_KEY_CACHED_IN_FREE_MODE, false);
	}
	
	public void setCachedIsInFreeMode(boolean isInFreeMode) {
		setBoolForKey(PREF_KEY_CACHED_IN_FREE_MODE, isInFreeMode);
	}
	
	/**
	 * Defaults to the identifier string of NONE. The stored value is whatever
	 * getXmlIdentifierString produced when it was saved.
	 */
	public CovrPriceSubscriptionStatus getCachedCovrPriceSubscriptionStatus() {
		String statusStr = mSharedPreferences.getString(PREF_KEY_CACHED_COVRPRICE_SUBSCRIPTION_STATUS, CovrPriceSubscriptionStatus.NONE.getXmlIdentifierString());
		return CovrPriceSubscriptionStatus.statusForStatusString(statusStr);
	}
	
	public void setCachedCovrPriceSubscriptionStatus(CovrPriceSubscriptionStatus covrPriceSubscriptionStatus) {
		setStrForKey(PREF_KEY_CACHED_COVRPRICE_SUBSCRIPTION_STATUS, covrPriceSubscriptionStatus.getXmlIdentifierString());
	}	
	
	public Date getCachedCovrPriceSubscriptionExpirationDate() {
		long timeStamp = mSharedPreferences.getLong(PREF_KEY_CACHED_COVRPRICE_EXPIRATION_DATE, 0);
		if (timeStamp > 0) {
			return new Date(timeStamp);
		}
		return null;
	}

	public void setCachedCovrPriceSubscriptionExpirationDate(Date cachedExpirationDate) {
		setLongForKey(PREF_KEY_CACHED_COVRPRICE_EXPIRATION_DATE, cachedExpirationDate != null ? cachedExpirationDate.getTime() : 0);
	}
	
	/**
	 * Copies the set into a list and stores it as one newline-joined string through concatNotNull.
	 * The order follows the set's iteration order.
	 */
	public void setEditMultipleFavorites(Set<String> favorites) {
		List<String> stringList = new ArrayList<>();
		for(String string : favorites) {
			stringList.add(string);
		}
		setStrForKey(PREF_KEY_EDIT_MULTIPLE_FAVORITES, CLZStringUtils.concatNotNull(stringList, "\n"));
	}
	
	/**
	 * Returns the caller's default object itself when nothing was saved. Otherwise it builds a new
	 * HashSet from the newline-split text, so duplicates collapse: stored lines a, b and a give
	 * the set {a, b}.
	 */
	public Set<String> getEditMultipleFavorites(Set<String> defaultFavorites) {
		String favoritesString = mSharedPreferences.getString(PREF_KEY_EDIT_MULTIPLE_FAVORITES, null);
		if(favoritesString == null) {
			return defaultFavorites;
		}
		String[] lines = favoritesString.split("\n");
		return new HashSet<>(Arrays.asList(lines));
	}

	public void setFolderFavorites(Set<String> favorites) {
		List<String> stringList = new ArrayList<>();
		for(String string : favorites) {
			stringList.add(string);
		}
		setStrForKey(PREF_KEY_FOLDER_FAVORITES, CLZStringUtils.concatNotNull(stringList, "\n"));
	}
	
	/**
	 * Decodes the same way as getEditMultipleFavorites, but under the folder favorites key.
	 */
	public Set<String> getFolderFavorites(Set<String> defaultFavorites) {
		String favoritesString = mSharedPreferences.getString(PREF_KEY_FOLDER_FAVORITES, null);
		if(favoritesString == null) {
			return defaultFavorites;
		}
		String[] lines = favoritesString.split("\n");
		return new HashSet<>(Arrays.asList(lines));
	}
	
	/**
	 * Passes a fresh empty default, so a caller's set is never changed. When nothing was saved,
	 * the empty result is still written back through setFolderFavorites.
	 */
	public void removeFromFolderFavorites(String favorite) {
		Set<String> favorites = getFolderFavorites(new HashSet<String>());
		favorites.remove(favorite);
		setFolderFavorites(favorites);
	}
	
	/**
	 * Uses the generic string-set helpers, which follow the same newline encoding as the folder
	 * and edit-multiple favorites.
	 */
	public void setManagePickListFavorites(Set<String> favorites) {
		setStringSetForKey(PREF_KEY_MANAGE_PICK_LIST_FAVORITES, favorites);
	}
	
	public Set<String> getManagePickListFavorites(Set<String> defaultFavorites) {
		return getStringSetForKey(PREF_KEY_MANAGE_PICK_LIST_FAVORITES, defaultFavorites);
	}
	
	/**
	 * Stored as a newline-joined list through concat. Unlike the set-based favorites, it is read
	 * back with splitOn and kept as a List.
	 */
	public void setCustomPreFillFieldFavorites(List<String> customPreFillFieldFavorites) {
		setStrForKey(PREF_KEY_CUSTOM_PREFILL_FAVORITES, CLZStringUtils.concat(customPreFillFieldFavorites, "\n"));
	}
	
	/**
	 * Returns the caller's default list itself when nothing was saved.
	 */
	public List<String> getCustomPrefillFieldFavorites(List<String> defaultPrefillFavorites) {
		String favoritesString = mSharedPreferences.getString(PREF_KEY_CUSTOM_PREFILL_FAVORITES, null);
		if(favoritesString == null) {
			return defaultPrefillFavorites;
		} 

		return CLZStringUtils.splitOn(favoritesString, "\n");
	}
	
	/**
	 * Helpers for subclasses. Lists go through concat and splitOn, and sets through concatNotNull
	 * and String.split, both joined with newlines.
	 */
	protected void setStringListForKey(String prefKey, List<String> stringList) {
		setStrForKey(prefKey, CLZStringUtils.concat(stringList, "\n"));
	}
	
	/**
	 * Passes null to splitOn when the key is unset, so what comes back in that case is up to
	 * splitOn.
	 */
	protected List<String> getStringListForKey(String prefKey) {
		return CLZStringUtils.splitOn(mSharedPreferences.getString(prefKey, null), "\n");
	}
	
	protected void setStringSetForKey(String prefKey, Set<String> stringSet) {
		List<String> stringList = new ArrayList<>();
		for(String string : stringSet) {
			stringList.add(string);
		}
		setStrForKey(prefKey, CLZStringUtils.concatNotNull(stringList, "\n"));
	}
	
	/**
	 * Returns defaultSet itself when the key is unset, so a caller's later changes affect that
	 * object. A stored value yields a new HashSet on each call.
	 */
	protected Set<String> getStringSetForKey(String prefKey, Set<String> defaultSet) {
		String stringSetString = mSharedPreferences.getString(prefKey, null);
		if(stringSetString == null) {
			return defaultSet;
		}
		String[] lines = stringSetString.split("\n");
		return new HashSet<>(Arrays.asList(lines));
	}
	
	/**
	 * Defaults to true, so the prefill shows until the user turns it off.
	 */
	public boolean getAlwaysShowPreFill() {
		return mSharedPreferences.getBoolean(PREF_KEY_ALWAYS_SHOW_QUICKFILL, true);
	}
	
	public void setAlwaysShowPreFill(boolean alwaysShow) {
		setBoolForKey(PREF_KEY_ALWAYS_SHOW_QUICKFILL, alwaysShow);
	}
	
	@Deprecated
	public String getLastPreFillLocation() {
		return mSharedPreferences.getString(PREF_KEY_PREFILL_LOCATION, null);
	}
	
	@Deprecated
	public void setLastPreFillLocation(String lastPreFillLocation) {
		setStrForKey(PREF_KEY_PREFILL_LOCATION, lastPreFillLocation);
	}
	
	@Deprecated
	public String getLastPreFillOwner() {
		return mSharedPreferences.getString(PREF_KEY_PREFILL_OWNER, null);
	}
	
	@Deprecated
	public void setLastPreFillOwner(String lastPreFillOwner) {
		setStrForKey(PREF_KEY_PREFILL_OWNER, lastPreFillOwner);
	}
	
	@Deprecated
	public int getLastPreFillPurchaseDateYear() {
		return mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_YEAR, 0);
	}

	@Deprecated
	public void setLastPreFillPurchaseDateYear(int lastPreFillPurchaseDateYear) {
		setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_YEAR, lastPreFillPurchaseDateYear);
	}

	@Deprecated
	public int getLastPreFillPurchaseDateMonth() {
		return mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_MONTH, 0);
	}

	@Deprecated
	public void setLastPreFillPurchaseDateMonth(int lastPreFillPurchaseDateMonth) {
		setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_MONTH, lastPreFillPurchaseDateMonth);
	}

	@Deprecated
	public int getLastPreFillPurchaseDateDay() {
		return mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_DATE_DAY, 0);
	}

	@Deprecated
	public void setLastPreFillPurchaseDateDay(int lastPreFillPurchaseDateDay) {
		setIntForKey(PREF_KEY_PREFILL_PURCHASE_DATE_DAY, lastPreFillPurchaseDateDay);
	}
	
	@Deprecated
	public String getLastPreFillPurchaseStore() {
		return mSharedPreferences.getString(PREF_KEY_PREFILL_PURCHASE_STORE, null);
	}

	@Deprecated
	public void setLastPreFillPurchaseStore(String lastPreFillPurchaseStore) {
		setStrForKey(PREF_KEY_PREFILL_PURCHASE_STORE, lastPreFillPurchaseStore);
	}
	
	/**
	 * The price is kept as the int produced by PriceStringUtils.getCentsForDecimal and turned back
	 * with getDecimalForCents. An unset key reads as getDecimalForCents(0).
	 */
	@Deprecated
	public BigDecimal getLastQuickFillPurchasePrice() {
		int lastPreFillPurchasePriceCents = mSharedPreferences.getInt(PREF_KEY_PREFILL_PURCHASE_PRICE, 0);
		return PriceStringUtils.getDecimalForCents(lastPreFillPurchasePriceCents);
	}

	@Deprecated
	public void setLastQuickFillPurchasePrice(BigDecimal lastPreFillPurchasePrice) {
		int preFillPurchasePriceCents = PriceStringUtils.getCentsForDecimal(lastPreFillPurchasePrice);
		setIntForKey(PREF_KEY_PREFILL_PURCHASE_PRICE, preFillPurchasePriceCents);
	}
	
	@Deprecated
	public List<String> getLastPreFillTags() {
		return CLZStringUtils.splitOn(mSharedPreferences.getString(PREF_KEY_PREFILL_TAGS, null), "\n");
	}

	@Deprecated
	public void setLastPreFillTags(List<String> lastPreFillTags) {
		setStrForKey(PREF_KEY_PREFILL_TAGS, CLZStringUtils.concat(lastPreFillTags, "\n"));
	}
	
	public boolean getDidCopyFieldDefaultsToPrefill() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_COPY_FIELDDEFAULTS_TO_PREFILL, false);
	}
	
	public void setDidCopyFieldDefaultsToPrefill(boolean didCopy) {
		setBoolForKey(PREF_KEY_DID_COPY_FIELDDEFAULTS_TO_PREFILL, didCopy);
	}
	
	public boolean getSortingIgnoreCollectibleSortTitles() {
		return mSharedPreferences.getBoolean(PREF_KEY_SORTING_IGNORE_SORT_TITLES, false);
	}
	
	public void setSortingIgnoreCollectibleSortTitles(boolean enabled) {
		setBoolForKey(PREF_KEY_SORTING_IGNORE_SORT_TITLES, enabled);
	}
	
	public boolean getSortingIgnoreLookUpItemSortNames() {
		return mSharedPreferences.getBoolean(PREF_KEY_SORTING_IGNORE_LOOKUP_ITEM_SORT_NAMES, false);
	}
	
	public void setSortingIgnoreLookUpItemSortNames(boolean enabled) {
		setBoolForKey(PREF_KEY_SORTING_IGNORE_LOOKUP_ITEM_SORT_NAMES, enabled);
	}
	
	public boolean getDisplayShowSortTitles() {
		return mSharedPreferences.getBoolean(PREF_KEY_DISPLAY_SHOW_SORT_TITLES, false);
	}
	
	public void setDisplayShowSortTitles(boolean enabled) {
		setBoolForKey(PREF_KEY_DISPLAY_SHOW_SORT_TITLES, enabled);
	}
	
	public boolean getDisplayShowSortNames() {
		return mSharedPreferences.getBoolean(PREF_KEY_DISPLAY_SHOW_SORT_NAMES, false);
	}
	
	public void setDisplayShowSortNames(boolean enabled) {
		setBoolForKey(PREF_KEY_DISPLAY_SHOW_SORT_NAMES, enabled);
	}
	
	/**
	 * True only for a non-empty stored code. Both a missing value and an empty string count as
	 * unset.
	 */
	public boolean isCurrentCurrencySet() {
		String currencyCode = mSharedPreferences.getString(PREF_KEY_CURRENT_CURRENCY, null);
		return !TextUtils.isEmpty(currencyCode);
	}
	
	/**
	 * Passes the raw code, which is null when unset, to the currency manager. Call
	 * isCurrentCurrencySet first to tell an unset currency apart.
	 */
	public CLZCurrency getCurrentClzCurrency() {
		String currencyCode = mSharedPreferences.getString(PREF_KEY_CURRENT_CURRENCY, null);
		return mCLZApplication.getCurrencyManager().getCurrencyForCode(currencyCode);
	}

	public void setCurrentCurrencyCode(String currencyCode) {
		setStrForKey(PREF_KEY_CURRENT_CURRENCY, currencyCode);
	}

	public boolean getShowBackdropOnList() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_BACKDROP_ON_LIST, true);
	}
	
	public void setShowBackdropOnList(boolean showBackdrop) {
		setBoolForKey(PREF_KEY_SHOW_BACKDROP_ON_LIST, showBackdrop);
	}
	
	public boolean getShowBackdropBehindDetails() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_BACKDROP_BEHIND_DETAILS, true);
	}
	
	public void setShowBackdropBehindDetails(boolean showBackdrop) {
		setBoolForKey(PREF_KEY_SHOW_BACKDROP_BEHIND_DETAILS, showBackdrop);
	}
	
	public int getNumberOfThumbsInThumbnailViewPortrait() {
		return mSharedPreferences.getInt(PREF_KEY_THUMBVIEW_NUM_THUMBS_PORTRAIT, 4);
	}

	public void setNumberOfThumbsInThumbnailViewPortrait(int count) {
		setIntForKey(PREF_KEY_THUMBVIEW_NUM_THUMBS_PORTRAIT, count);
	}
	
	public int getNumberOfThumbsInThumbnailViewLandscape() {
		return mSharedPreferences.getInt(PREF_KEY_THUMBVIEW_NUM_THUMBS_LANDSCAPE, 4);
	}

	public void setNumberOfThumbsInThumbnailViewLandscape(int count) {
		setIntForKey(PREF_KEY_THUMBVIEW_NUM_THUMBS_LANDSCAPE, count);
	}
	
	/**
	 * Stored as a long, and 0 when no version code was saved.
	 */
	public long getLastRunVersionCode() {
		return mSharedPreferences.getLong(PREF_KEY_LAST_RUN_VERSION_CODE, 0L);
	}
	
	public void setLastRunVersionCode(long versionCode) {
		setLongForKey(PREF_KEY_LAST_RUN_VERSION_CODE, versionCode);
	}
	
	/**
	 * Defaults to 100, while the desired thumbnail width below defaults to 0.
	 */
	public int getGreedoMaxRowHeightDp() {
		return mSharedPreferences.getInt(PREF_KEY_GREEDO_MAX_ROW_HEIGHT_DP, 100);
	}
	
	public void setGreedoMaxRowHeightDp(int maxRowHeightDp) {
		setIntForKey(PREF_KEY_GREEDO_MAX_ROW_HEIGHT_DP, maxRowHeightDp);
	}
	
	public int getDesiredThumbnailWidthDp() {
		return mSharedPreferences.getInt(PREF_KEY_DESIRED_THUMBNAIL_WIDTH_DP, 0);
	}
	
	public void setDesiredThumbnailWidthDp(int widthDp) {
		setIntForKey(PREF_KEY_DESIRED_THUMBNAIL_WIDTH_DP, widthDp);
	}
	
	/**
	 * The subclass default is computed on every call, even when a style is stored, because it is
	 * the argument to getInt. The resulting ID is then mapped through getStyleForId on the
	 * companion.
	 */
	public CollectibleListFragment.ThumbViewLayoutStyle getThumbnailViewLayoutStyle() {
		int styleID = mSharedPreferences.getInt(PREF_KEY_THUMBNAILVIEW_LAYOUT_STYLE, getDefaultThumbViewLayoutStyle().getId());
		return CollectibleListFragment.ThumbViewLayoutStyle.Companion.getStyleForId(styleID);
	}

	/**
	 * Subclasses supply the style used when none has been saved. Its ID is the fallback that
	 * getThumbnailViewLayoutStyle reads.
	 */
	protected abstract CollectibleListFragment.ThumbViewLayoutStyle getDefaultThumbViewLayoutStyle();

	/**
	 * A null style is ignored and the saved style kept, so this cannot clear the choice.
	 */
	public void setThumbnailViewLayoutStyle(CollectibleListFragment.ThumbViewLayoutStyle thumbViewLayoutStyle) {
		if (thumbViewLayoutStyle == null) {
			return;
		}
		setIntForKey(PREF_KEY_THUMBNAILVIEW_LAYOUT_STYLE, thumbViewLayoutStyle.getId() );
	}
	
	public boolean isShakeToShuffleEnabled() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHAKE_TO_SHUFFLE_ENABLED, true);
	}
	
	public void setShakeToShuffleEnabled(boolean enabled) {
		setBoolForKey(PREF_KEY_SHAKE_TO_SHUFFLE_ENABLED, enabled);
	}
	
	/**
	 * Like the other did-flags here, this is false until its setter stores true.
	 */
	public boolean didMigrateSoldCollectionStatus() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_MIGRATE_SOLD_COLLECTION_STATUS, false);
	}
	
	public void setDidMigrateSoldCollectionStatus(boolean didMigrate) {
		setBoolForKey(PREF_KEY_DID_MIGRATE_SOLD_COLLECTION_STATUS, didMigrate);
	}
	
	public boolean didRemoveOldTemplates() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_REMOVE_OLD_TEMPLATES, false);
	}
	
	public void setDidRemoveOldTemplates(boolean didRemove) {
		setBoolForKey(PREF_KEY_DID_REMOVE_OLD_TEMPLATES, didRemove);
	}

	/**
	 * Generic form of the deprecated price accessors. The value travels as the int from
	 * getCentsForDecimal, and an unset key reads as getDecimalForCents(0).
	 */
	protected BigDecimal getBigDecimalForPrefKey(String prefKey) {
		int cents = mSharedPreferences.getInt(prefKey, 0);
		return PriceStringUtils.getDecimalForCents(cents);
	}

	protected void setBigDecimalForPrefKey(String prefKey, BigDecimal value) {
		int preFillPurchasePriceCents = PriceStringUtils.getCentsForDecimal(value);
		setIntForKey(prefKey, preFillPurchasePriceCents);
	}
	
	public boolean downloadBackCoversEnabled() {
		return mSharedPreferences.getBoolean(PREF_KEY_DOWNLOAD_BACK_COVERS, true);
	}
	
	public void setDownloadBackCoversEnabled(boolean enabled) {
		setBoolForKey(PREF_KEY_DOWNLOAD_BACK_COVERS, enabled);
	}
	
	public void setShowMyRatingInUi(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_MYRATING_IN_UI, show);
	}
	
	public boolean getShowMyRatingInUi() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_MYRATING_IN_UI, true);
	}

	public void setShowIndexInUi(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_INDEX_IN_UI, show);
	}
	
	public boolean getShowIndexInUi() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_INDEX_IN_UI, true);
	}
	
	public void setShowCoreUpdateSettings(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_CORE_UPDATE_SETTINGS, show);
	}
	
	public boolean getShowCoreUpdateSettings() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_CORE_UPDATE_SETTINGS, true);
	}
	
	/**
	 * Stores the identifiers in list order, newline-joined. The Folder objects themselves are not
	 * saved, so getSelectedFolders needs a FolderProvider to rebuild them.
	 */
	public void setSelectedFolders(List<Folder> folders) {
		List<String> folderIdentifiers = new ArrayList<>();
		for(Folder folder : folders) {
			folderIdentifiers.add(folder.getIdentifier());
		}
		setStrForKey(PREF_KEY_SAVED_FOLDERS, CLZStringUtils.concatNotNull(folderIdentifiers, "\n"));
	}
	
	/**
	 * Splits the stored identifiers and keeps only those the provider resolves, in stored order.
	 * With a, b and c saved and b no longer known, the result is [a, c]. With nothing saved, it
	 * returns a new empty list.
	 */
	public List<Folder> getSelectedFolders(FolderProvider folderProvider) {
		String foldersString = mSharedPreferences.getString(PREF_KEY_SAVED_FOLDERS, "");
		if (foldersString != null && !foldersString.isEmpty()) {
			String[] folderIdentifiers = foldersString.split("\n");
			List<Folder> folders = new ArrayList<>();
			for(String folderIdentifier : folderIdentifiers) {
				Folder folder = folderProvider.getFolderWithIdentifier(folderIdentifier);
				if(folder != null) {
					folders.add(folder);
				}
			}
			return folders;
		} else {
			return new ArrayList<>();
		}
	}
	
	public boolean didApplyDefaultMultiLevelFolderSets() {
		return mSharedPreferences.getBoolean(PREF_KEY_DID_APPLY_DEFAULT_MULTILEVEL_FOLDERSETS, false);
	}
	
	public void setDidApplyDefaultMultiLevelFolderSets(boolean didApply) {
		setBoolForKey(PREF_KEY_DID_APPLY_DEFAULT_MULTILEVEL_FOLDERSETS, didApply);
	}

	public void setShowBackupSuggestionBar(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_BACKUP_SUGGESTION_BAR, show);
	}
	
	public boolean getShowBackupSuggestionBar() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_BACKUP_SUGGESTION_BAR, true);
	}
	
	public void setShowOnScreenSyncButton(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_ON_SCREEN_SYNC_BUTTON, show);
	}
	
	public boolean getShowOnScreenSyncButton() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_ON_SCREEN_SYNC_BUTTON, true);
	}
	
	public void setShowUnsavedBarcodeResultDialog(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_UNSAVED_BARCODE_RESULT_DIALOG, show);
	}
	
	public boolean getShowUnsavedBarcodeResultDialog() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_UNSAVED_BARCODE_RESULT_DIALOG, true);
	}
	
	public void setShowCollectionsBar(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_COLLECTIONS_BAR, show);
	}
	
	public boolean getShowCollectionsBar() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_COLLECTIONS_BAR, true);
	}
	
	/**
	 * Returns null when no token was saved.
	 */
	public String getFreeModeAccessToken() {
		return mSharedPreferences.getString(PREF_KEY_FREE_MODE_ACCESS_TOKEN, null);
	}

	public void setFreeModeAccessToken(String accessToken) {
		setStrForKey(PREF_KEY_FREE_MODE_ACCESS_TOKEN, accessToken);
	}
	
	public boolean getShowFreemodeBarInMain() {
		return mSharedPreferences.getBoolean(PREF_KEY_SHOW_FREEMODE_BAR_IN_MAIN, true);
	}
	
	public void setShowFreemodeBarInMain(boolean show) {
		setBoolForKey(PREF_KEY_SHOW_FREEMODE_BAR_IN_MAIN, show);
	}

	/**
	 * Holds four splitter values for one add screen, two per orientation, stored inside the map
	 * that getAllSplitterSettings and saveSplitterSettings keep on file. As an Externalizable it
	 * needs a public no-argument constructor, which Java supplies here because none is declared.
	 * Adding a constructor with parameters means declaring that one too.
	 */
	public static class AddAutoSplitterSettings implements Externalizable {
		/**
		 * -1 marks a position never set in that orientation, and a new object holds -1 in all four
		 * fields.
		 */
		private float mSpl1Portrait = -1; 
		private float mSpl2Portrait = -1;
		
		private float mSpl1Landscape = -1;
		private float mSpl2Landscape = -1;
		
		public float getSpl1Portrait() {
			return mSpl1Portrait;
		}
		
		public void setSpl1Portrait(float spl1Portrait) {
			mSpl1Portrait = spl1Portrait;
		}

		public float getSpl2Portrait() {
			return mSpl2Portrait;
		}

		public void setSpl2Portrait(float spl2Portrait) {
			mSpl2Portrait = spl2Portrait;
		}

		public float getSpl1Landscape() {
			return mSpl1Landscape;
		}

		public void setSpl1Landscape(float spl1Landscape) {
			mSpl1Landscape = spl1Landscape;
		}

		public float getSpl2Landscape() {
			return mSpl2Landscape;
		}

		public void setSpl2Landscape(float spl2Landscape) {
			mSpl2Landscape = spl2Landscape;
		}

		/**
		 * Writes the four floats in a fixed order, which readExternal must read in exactly the
		 * same order. Files already written hold only these four floats, so adding a field means
		 * changing both methods together.
		 */
		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			oo.writeFloat(mSpl1Portrait);
			oo.writeFloat(mSpl2Portrait);
			
			oo.writeFloat(mSpl1Landscape);
			oo.writeFloat(mSpl2Landscape);
		}

		/**
		 * Mirrors writeExternal field for field. Reading a record that is too short ends in an
		 * IOException from readFloat.
		 */
		@Override
		public void readExternal(ObjectInput oi) throws IOException {
			mSpl1Portrait = oi.readFloat();
			mSpl2Portrait = oi.readFloat();
			
			mSpl1Landscape = oi.readFloat();
			mSpl2Landscape = oi.readFloat();
		}
		
		/**
		 * Debug text of the four values. For 0.3, 0.6, 0.4 and 0.7 it gives 1P:0.3 2P:0.6 1L0.4
		 * 2L0.7.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("1P:");
			builder.append(mSpl1Portrait);
			builder.append(" 2P:");
			builder.append(mSpl2Portrait);
			builder.append(" 1L");
			builder.append(mSpl1Landscape);
			builder.append(" 2L");
			builder.append(mSpl2Landscape);
			return builder.toString();
		}
	}
}
