package com.renvinia.android.add

import android.view.ViewGroup

/**
 * The identifier is the key that favorites are looked up by in PrefillHelper, so renaming one
 * drops it from any saved list. The title can change freely.
 */
private val seriesOption = PrefillOption(
    title = "Series",
    identifier = "series",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val countryOption = PrefillOption(
    title = "Country",
    identifier = "country",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val languageOption = PrefillOption(
    title = "Language",
    identifier = "language",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Multi-select options use customViewMargins rather than standardViewMargins, except notesOption.
 */
private val genreOption = PrefillOption(
    title = "Genres",
    identifier = "genres",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val runningTimeOption = PrefillOption(
    title = "Running Time",
    identifier = "runningtime",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val audienceRatingOption = PrefillOption(
    title = "Audience Rating",
    identifier = "audiencerating",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * A layoutHeight of 54 fixes the row height instead of sizing it to its content. Every
 * fixed-height option also uses customViewMargins.
 */
val colorOption = PrefillOption(
    title = "Color",
    identifier = "color",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val locationOption = PrefillOption(
    title = "Location",
    identifier = "location",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val quantityOption = PrefillOption(
    title = "Quantity",
    identifier = "quantity",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val myRatingOption = PrefillOption(
    title = "My Rating",
    identifier = "myrating",
    isMultiSelect = true,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

private val formatOption = PrefillOption(
    title = "Format",
    identifier = "format",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val packagingOption = PrefillOption(
    title = "Packaging",
    identifier = "packaging",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val editionOption = PrefillOption(
    title = "Edition",
    identifier = "edition",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val boxSetOption = PrefillOption(
    title = "Box Set",
    identifier = "boxset",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val extrasOption = PrefillOption(
    title = "Extras",
    identifier = "extras",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val regionOption = PrefillOption(
    title = "Region",
    identifier = "region",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val audioTracksOption = PrefillOption(
    title = "Audio Tracks",
    identifier = "audiotracks",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val subtitlesOption = PrefillOption(
    title = "Subtitles",
    identifier = "subtitles",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val screenRatiosOption = PrefillOption(
    title = "Screen Ratios",
    identifier = "screenratios",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

private val hdrOption = PrefillOption(
    title = "HDR",
    identifier = "hdr",
    isMultiSelect = true,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

private val layersOption = PrefillOption(
    title = "Layers",
    identifier = "layers",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

private val storageDeviceOption = PrefillOption(
    title = "Storage Device",
    identifier = "storagedevice",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val storageSlotOption = PrefillOption(
    title = "Storage Slot",
    identifier = "storageslot",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val ownerOption = PrefillOption(
    title = "Owner",
    identifier = "owner",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Multi-select, unlike the other purchase fields around it.
 */
val purchaseDateOption = PrefillOption(
    title = "Date Purchased",
    identifier = "purchasedate",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val purchasePriceOption = PrefillOption(
    title = "Price Purchased",
    identifier = "purchaseprice",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val storeOption = PrefillOption(
    title = "Store",
    identifier = "store",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val conditionOption = PrefillOption(
    title = "Condition",
    identifier = "condition",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val seenItOption = PrefillOption(
    title = "Seen It",
    identifier = "seenit",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

private val seenWhereOption = PrefillOption(
    title = "Seen Where",
    identifier = "seenwhere",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val viewingDateOption = PrefillOption(
    title = "Viewing Date",
    identifier = "viewingdate",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val tagsOption = PrefillOption(
    title = "Tags",
    identifier = "tags",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

/**
 * Multi-select but kept on standardViewMargins, unlike the other multi-select options here.
 */
private val notesOption = PrefillOption(
    title = "Notes",
    identifier = "notes",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

private val distributorOption = PrefillOption(
    title = "Distributor",
    identifier = "distributor",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * The identifiers of these options are what PrefillHelper passes to the prefs lookup. Each entry
 * must also appear in allOptions, because the helper resolves identifiers only through that list
 * and would skip one that is missing.
 */
val defaultFavorites = listOf(
    locationOption,
    ownerOption,
    purchaseDateOption,
    storeOption,
    purchasePriceOption,
    quantityOption,
    tagsOption,
)

/**
 * This is the only list PrefillHelper searches when turning stored identifiers back into options.
 * An option left out here can never come back as a favorite. Identifiers must be unique, since
 * find returns the first match and a later duplicate would never be reached.
 */
val allOptions = listOf(
    seriesOption,
    countryOption,
    languageOption,
    genreOption,
    runningTimeOption,
    audienceRatingOption,
    colorOption,
    locationOption,
    quantityOption,
    myRatingOption,
    formatOption,
    packagingOption,
    editionOption,
    boxSetOption,
    extrasOption,
    regionOption,
    audioTracksOption,
    subtitlesOption,
    screenRatiosOption,
    hdrOption,
    layersOption,
    storageDeviceOption,
    storageSlotOption,
    ownerOption,
    purchaseDateOption,
    purchasePriceOption,
    storeOption,
    conditionOption,
    seenItOption,
    seenWhereOption,
    viewingDateOption,
    tagsOption,
    notesOption,
    distributorOption,
)
