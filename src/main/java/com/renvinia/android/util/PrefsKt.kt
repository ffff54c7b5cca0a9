/*
 * Extension functions on Prefs that store app settings in its SharedPreferences. Reads call
 * mSharedPreferences directly with a default value, and writes go through setStrForKey,
 * setIntForKey or setBoolForKey. Structured values are stored as JSON strings. The multi-level
 * folder functions read, change and write back: each loads the whole stored object, decodes it to
 * a list of string lists, changes that list, re-encodes it and saves the entire string. Most JSON
 * parse failures are printed and yield an empty or partly read result, but the int-list pair
 * declares JSONException to its callers.
 */
package com.renvinia.android.util

import com.renvinia.android.activity.NavigationState
import com.renvinia.android.activity.NavigationStep
import com.renvinia.android.add.AddByBarcodeFragment
import com.renvinia.android.folder.FolderItemStub
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val PREF_KEY_SAVED_MULTI_LEVEL_FOLDERS = "PREF_KEY_SAVED_MULTI_LEVEL_FOLDERS"
private const val PREF_KEY_NAVIGATION_STATE = "PREF_KEY_NAVIGATION_STATE"
private const val PREF_KEY_LAST_FIND_VALUE_TAB_INDEX = "PREF_KEY_LAST_FIND_VALUE_TAB_INDEX"
private const val PREF_KEY_SHOULD_SHOW_ADDAUTO_ONBOARDING_POPUP = "PREF_KEY_SHOULD_SHOW_ADDAUTO_ONBOARDING_POPUP"
private const val PREF_KEY_SHOULD_SHOW_ADDAUTO_AFTERADDING_POPUP = "PREF_KEY_SHOULD_SHOW_ADDAUTO_AFTERADDING_POPUP"
private const val PREF_KEY_LAST_ADD_BY_BARCODE_TAB = "PREF_KEY_LAST_ADD_BY_BARCODE_TAB"
private const val SHOW_ADDAUTO_ONBOARDING_SCAN_BARCODE = "SHOW_ADDAUTO_ONBOARDING_SCAN_BARCODE"
private const val SHOW_ADDAUTO_ONBOARDING_TYPE_BARCODE = "SHOW_ADDAUTO_ONBOARDING_TYPE_BARCODE"

/**
 * Appends without checking for an equal set, so adding the same set twice stores it twice.
 */
fun Prefs.addMultiLevelFoldersSet(folderSet : List<String>)
{
    val jsonObject = getMultiLevelFolderJsonObject(this)
    val folderSets = getMultilevelFolderSetsForJsonObject(jsonObject).toMutableList()
    folderSets.add(folderSet)
    val json = multiLevelFolderSetsToJsonObject(folderSets)
    saveMultiLevelFolderSet(this, json)
}

fun Prefs.removeMultiLevelFoldersSet(folderSet : List<String>)
{
    val jsonObject = getMultiLevelFolderJsonObject(this)
    // List equality compares element by element and in order, so ["a","b"] does not match
    // ["b","a"]. Every equal copy is removed, not just the first.
    val folderSets = getMultilevelFolderSetsForJsonObject(jsonObject).filter { it != folderSet }
    val json = multiLevelFolderSetsToJsonObject(folderSets)
    saveMultiLevelFolderSet(this, json)
}

fun Prefs.removeMultiLevelFolderSetContaining(folder: String)
{
    val jsonObject = getMultiLevelFolderJsonObject(this)
    // Drops each set that has the folder as an exact entry; for example, sets [["a","b"],["c"]]
    // with folder "b" leave [["c"]].
    val folderSets = getMultilevelFolderSetsForJsonObject(jsonObject).filter { !it.contains(folder) }
    val json = multiLevelFolderSetsToJsonObject(folderSets)
    saveMultiLevelFolderSet(this, json)
}

fun Prefs.getMultiLevelFolderSets() : List<List<String>>
{
    val jsonObject = getMultiLevelFolderJsonObject(this)
    return getMultilevelFolderSetsForJsonObject(jsonObject)
}

/**
 * Returns an empty object when the key is missing, empty or unparsable, so callers never get null;
 * a corrupt string is replaced on the next save.
 */
private fun getMultiLevelFolderJsonObject(prefs: Prefs): JSONObject
{
    var json = JSONObject()

    val prefString = prefs.mSharedPreferences.getString(PREF_KEY_SAVED_MULTI_LEVEL_FOLDERS, null)
    if(prefString != null && prefString.isNotEmpty())
    {
        try
        {
            json = JSONObject(prefString)
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
    }

    return json
}

private fun getMultilevelFolderSetsForJsonObject(jsonObject: JSONObject) : List<List<String>>
{
    val folderSets = mutableListOf<List<String>>()

    try
    {
        // Throws when "sets" is absent, which is the normal stored form of zero sets (see the
        // isNotEmpty check below), so the catch returns an empty list. If a later entry is not an
        // array, the sets already read are still returned.
        val jsonArray = jsonObject.getJSONArray("sets")
        for(i in 0 until jsonArray.length())
        {
            val setArray = jsonArray.getJSONArray(i)
            val folderSet = mutableListOf<String>()
            for(j in 0 until setArray.length())
            {
                val folder = setArray.getString(j)
                folderSet.add(folder)
            }
            folderSets.add(folderSet)
        }
    }
    catch (e: JSONException)
    {
        e.printStackTrace()
    }

    return folderSets
}

private fun multiLevelFolderSetsToJsonObject(folderSets: List<List<String>>) : JSONObject
{
    val jsonObject = JSONObject()
    // An empty list is saved as "{}" with no "sets" key, not as an empty array.
    if(folderSets.isNotEmpty())
    {
        val setsJsonArray = JSONArray()
        for(set in folderSets)
        {
            val jsonArray = JSONArray()
            for (folder in set)
            {
                jsonArray.put(folder)
            }
            setsJsonArray.put(jsonArray)
        }
        jsonObject.put("sets", setsJsonArray)
    }
    return jsonObject
}

private fun saveMultiLevelFolderSet(prefs: Prefs, json: JSONObject)
{
    prefs.setStrForKey(PREF_KEY_SAVED_MULTI_LEVEL_FOLDERS, json.toString())
}

/**
 * Null when the key is absent, empty or not valid JSON; the parse error is only printed.
 */
fun Prefs.getJsonObjectForPrefString(prefString: String): JSONObject?
{
    var json: JSONObject? = null

    val prefStr = mSharedPreferences.getString(prefString, null)
    if (prefStr != null && !prefStr.isEmpty())
    {
        try
        {
            json = JSONObject(prefStr)
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
    }

    return json
}

fun Prefs.setJsonObjectWithPrefString(json: JSONObject?, prefString: String)
{
    // A null object passes a null string to setStrForKey.
    setStrForKey(prefString, json?.toString())
}

fun Prefs.getNavigationState(): NavigationState
{
    // Nothing saved yields a state with no steps.
    val json = getJsonObjectForPrefString(PREF_KEY_NAVIGATION_STATE) ?: return NavigationState(emptyList())

    val steps = mutableListOf<NavigationStep>()
    try
    {
        val array = json.getJSONArray("navigationstates")
        for (i in 0 until array.length())
        {
            val stepJson = array.getJSONObject(i)

            var stub: FolderItemStub? = null
            // The stub is optional: steps saved with a null stub have no "folderItemStub" key and
            // are read back with a null stub.
            if (stepJson.has("folderItemStub"))
            {
                val stubjson = stepJson.getJSONObject("folderItemStub")
                // Expects "displayName" and "sortName" in the object written by
                // stub.toJsonObject(). If either is missing, the throw ends parsing, and this step
                // and all later ones are dropped.
                stub = FolderItemStub(stubjson.getString("displayName"), stubjson.getString("sortName"))
            }

            // getBoolean throws when the key is missing or not a boolean; the catch below keeps
            // only the steps parsed before the failure.
            val isAllSelected = stepJson.getBoolean("isAllSelected")
            val step = NavigationStep(stub, isAllSelected)
            steps.add(step)
        }
    }
    catch (e: JSONException)
    {
        e.printStackTrace()
    }

    return NavigationState(steps)
}

fun Prefs.setNavigationState(navigationState: NavigationState)
{
    val json = JSONObject()
    val stepArray = JSONArray()

    for (step in navigationState.navigationSteps)
    {
        val stepJson = JSONObject()

        val stub = step.folderItemStub
        if (stub != null)
        {
            stepJson.put("folderItemStub", stub.toJsonObject())
        }

        // The allSelected field is saved under "isAllSelected", the key the reader uses.
        stepJson.put("isAllSelected", step.allSelected)

        stepArray.put(stepJson)
    }

    // The array is always written, even when empty, so the reader finds the key for an empty
    // state.
    json.put("navigationstates", stepArray)

    setStrForKey(PREF_KEY_NAVIGATION_STATE, json.toString())
}

@Throws(JSONException::class)
fun Prefs.setIntListForKey(prefKey: String, intList: List<Int>)
{
    // Stored form is {"ids":[...]}, the shape getIntListForKey reads.
    val json = JSONObject()
    val jsonArray = JSONArray()
    intList.forEach { integer -> jsonArray.put(integer.toInt()) }
    json.put("ids", jsonArray)
    setStrForKey(prefKey, json.toString())
}

@Throws(JSONException::class)
fun Prefs.getIntListForKey(prefKey: String): List<Int>
{
    val intList = mutableListOf<Int>()
    val json = getJsonObjectForPrefString(prefKey)
    if (json != null)
    {
        // A stored object without "ids" throws JSONException to the caller. A missing key or
        // unparsable string returns an empty list instead.
        val ids = json.getJSONArray("ids")
        for (i in 0 until ids.length()) intList.add(ids.getInt(i))
    }
    return intList
}

fun Prefs.getFindValueLastTabIndex(): Int
{
    // Returns 1 until a tab index has been saved.
    return mSharedPreferences.getInt(PREF_KEY_LAST_FIND_VALUE_TAB_INDEX, 1)
}

fun Prefs.setFindValueLastTabIndex(tabIndex: Int)
{
    setIntForKey(PREF_KEY_LAST_FIND_VALUE_TAB_INDEX, tabIndex)
}

/**
 * This flag and the other onboarding flags below default to true, so each hint shows until its
 * setter stores false.
 */
fun Prefs.getShouldShowAddAutoOnboardingPopUp(): Boolean
{
    return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_ADDAUTO_ONBOARDING_POPUP, true)
}

fun Prefs.setShouldShowAddAutoOnboardingPopUp(show: Boolean)
{
    setBoolForKey(PREF_KEY_SHOULD_SHOW_ADDAUTO_ONBOARDING_POPUP, show)
}

fun Prefs.getShouldShowAddAutoAfterAddingPopUp(): Boolean
{
    return mSharedPreferences.getBoolean(PREF_KEY_SHOULD_SHOW_ADDAUTO_AFTERADDING_POPUP, true)
}

fun Prefs.setShouldShowAddAutoAfterAddingPopUp(show: Boolean)
{
    setBoolForKey(PREF_KEY_SHOULD_SHOW_ADDAUTO_AFTERADDING_POPUP, show)
}

fun Prefs.getLastAddByBarcodeTab(): AddByBarcodeFragment.SubTab
{
    // The stored int is the tab's id, mapped back through getTabModeForId. When nothing is stored,
    // the DEFAULT tab's id is used.
    return AddByBarcodeFragment.SubTab.getTabModeForId(mSharedPreferences.getInt(PREF_KEY_LAST_ADD_BY_BARCODE_TAB, AddByBarcodeFragment.SubTab.DEFAULT.id))
}

fun Prefs.setLastAddByBarcodeTab(bookRegion: AddByBarcodeFragment.SubTab)
{
    // Stores only the id, which getLastAddByBarcodeTab turns back into a SubTab.
    setIntForKey(PREF_KEY_LAST_ADD_BY_BARCODE_TAB, bookRegion.id)
}

fun Prefs.getShouldShowAddAutoOnboardingScanBarcode(): Boolean
{
    return mSharedPreferences.getBoolean(SHOW_ADDAUTO_ONBOARDING_SCAN_BARCODE, true)
}

fun Prefs.setShouldShowAddAutoOnboardingScanBarcode(show: Boolean)
{
    setBoolForKey(SHOW_ADDAUTO_ONBOARDING_SCAN_BARCODE, show)
}

fun Prefs.getShouldShowAddAutoOnboardingTypeBarcode(): Boolean
{
    return mSharedPreferences.getBoolean(SHOW_ADDAUTO_ONBOARDING_TYPE_BARCODE, true)
}

fun Prefs.setShouldShowAddAutoOnboardingTypeBarcode(show: Boolean)
{
    setBoolForKey(SHOW_ADDAUTO_ONBOARDING_TYPE_BARCODE, show)
}

// Onboarding hints of the add-by-title and add-by-IMDb tabs (add/AddAutoTitleFragment,
// add/AddAutoImdbFragment): shown until the user dismisses them.
fun Prefs.getShouldShowAddAutoOnboardingTitleTab(): Boolean
{
    return mSharedPreferences.getBoolean("SHOW_ADDAUTO_ONBOARDING_TITLE_TAB", true)
}

fun Prefs.setShouldShowAddAutoOnboardingTitleTab(show: Boolean)
{
    setBoolForKey("SHOW_ADDAUTO_ONBOARDING_TITLE_TAB", show)
}

/**
 * Property form of the same pattern, with true as the default when unset.
 */
var Prefs.shouldShowAddAutoOnboardingImdbTab: Boolean
    get() = mSharedPreferences.getBoolean("SHOW_ADDAUTO_ONBOARDING_IMDB_TAB", true)
    set(show) = setBoolForKey("SHOW_ADDAUTO_ONBOARDING_IMDB_TAB", show)

fun Prefs.getUploadImageQuality() : Int
{
    // Defaults to 100 when never set.
    return mSharedPreferences.getInt("UPLOADIMAGEQUALITY", 100)
}

fun Prefs.setUploadImageQuality(quality : Int)
{
    setIntForKey("UPLOADIMAGEQUALITY", quality)
}

fun Prefs.getUploadImageWidth() : Int
{
    // Defaults to 600 when never set.
    return mSharedPreferences.getInt("UPLOADIMAGEWIDTH", 600)
}

fun Prefs.setUploadImageWidth(width : Int)
{
    setIntForKey("UPLOADIMAGEWIDTH", width)
}

private const val ACCESS_TOKEN = "ACCESS_TOKEN"
private const val REFRESH_TOKEN = "REFRESH_TOKEN"

fun Prefs.getAccessToken() : String
{
    // The elvis turns a nullable result into the empty default, so the return type is non-null.
    return mSharedPreferences.getString(ACCESS_TOKEN, "") ?: ""
}

fun Prefs.setAccessToken(value : String)
{
    setStrForKey(ACCESS_TOKEN, value)
}

fun Prefs.getRefreshToken() : String
{
    // Same non-null handling as getAccessToken, under the refresh token key.
    return mSharedPreferences.getString(REFRESH_TOKEN, "") ?: ""
}

fun Prefs.setRefreshToken(value : String)
{
    setStrForKey(REFRESH_TOKEN, value)
}
