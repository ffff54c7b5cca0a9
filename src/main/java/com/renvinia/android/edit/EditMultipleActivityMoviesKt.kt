/*
 * Declares the editable movie fields as module-internal EditMultipleOption values, each pairing a
 * readable label with a camelCase key string. The JvmName annotation fixes the generated facade
 * class name, so Java callers reach these values through EditMultipleActivityMoviesKt. The values
 * are split by blank lines into title-level details, edition and disc details, collection and
 * viewing status, and personal and purchase data. The keys are not derived from the property
 * names, so any code matching on them must use the exact strings written here.
 */
@file:JvmName("EditMultipleActivityMoviesKt")

package com.renvinia.android.edit

/**
 * Title-level details of the movie itself, from naming through release, classification, series
 * membership and plot.
 */
internal val editOptionTitle = EditMultipleOption("Title", "title")
internal val editOptionSortTitle = EditMultipleOption("Sort Title", "sortTitle")
internal val editOptionTitleExtension = EditMultipleOption("Title Extension", "titleExtension")
internal val editOptionReleaseDate = EditMultipleOption("Release Date", "releaseDate")
internal val editOptionFormat = EditMultipleOption("Format", "format")
internal val editOptionAudienceRating = EditMultipleOption("Audience Rating", "audienceRating")
internal val editOptionBoxSet = EditMultipleOption("Box Set", "boxSet")
internal val editOptionTvSeries = EditMultipleOption("TV Series", "tvSeries")
internal val editOptionSeries = EditMultipleOption("Series", "series")
internal val editOptionGenre = EditMultipleOption("Genre", "genre")
internal val editOptionRuntime = EditMultipleOption("Runtime", "runtime")
internal val editOptionCountry = EditMultipleOption("Country", "country")
internal val editOptionLanguage = EditMultipleOption("Language", "language")
internal val editOptionStudio = EditMultipleOption("Studio", "studio")
internal val editOptionOriginalTitle = EditMultipleOption("Original Title", "originalTitle")
internal val editOptionPlot = EditMultipleOption("Plot", "plot")

/**
 * Edition and physical disc details such as barcode, packaging, disc count, picture and audio
 * tracks.
 */
internal val editOptionBarcode = EditMultipleOption("Barcode", "barcode")
internal val editOptionEdition = EditMultipleOption("Edition", "edition")
internal val editOptionEditionReleaseDate = EditMultipleOption("Edition Release Date", "editionReleaseDate")
internal val editOptionDistributor = EditMultipleOption("Distributor", "distributor")
internal val editOptionPackaging = EditMultipleOption("Packaging", "packaging")
internal val editOptionNrOfDiscs = EditMultipleOption("Number of Discs", "nrOfDiscs")
internal val editOptionColor = EditMultipleOption("Color", "color")
internal val editOptionHdr = EditMultipleOption("HDR", "hdr")
/**
 * The property name is plural but the key is singular screenRatio; audioTrack below follows the
 * same pattern.
 */
internal val editOptionScreenRatios = EditMultipleOption("Screen Ratio", "screenRatio")
internal val editOptionAudioTracks = EditMultipleOption("Audio Track", "audioTrack")
/**
 * The key is spelled subTitle with a capital T, unlike the label.
 */
internal val editOptionSubtitle = EditMultipleOption("Subtitle", "subTitle")
internal val editOptionRegion = EditMultipleOption("Region", "region")
internal val editOptionLayer = EditMultipleOption("Layer", "layer")
internal val editOptionExtra = EditMultipleOption("Extra", "extra")

/**
 * Ownership status and viewing history entries.
 */
internal val editOptionCollectionStatus = EditMultipleOption("Collection Status", "collectionStatus")
internal val editOptionLocation = EditMultipleOption("Location", "location")
internal val editOptionSeenIt = EditMultipleOption("Seen It", "seenIt")
internal val editOptionViewingDate = EditMultipleOption("Viewing Date", "viewingDate")
internal val editOptionSeenWhere = EditMultipleOption("Seen Where", "seenWhere")
internal val editOptionMyRating = EditMultipleOption("My Rating", "myRating")

/**
 * Personal, purchase, value and storage details, followed by the cover images.
 */
internal val editOptionNotes = EditMultipleOption("Notes", "notes")
internal val editOptionOwner = EditMultipleOption("Owner", "owner")
internal val editOptionTag = EditMultipleOption("Tag", "tag")
internal val editOptionPurchaseDate = EditMultipleOption("Date Purchased", "purchaseDate")
internal val editOptionStore = EditMultipleOption("Store", "store")
internal val editOptionPurchasePrice = EditMultipleOption("Price Purchased", "purchasePrice")
internal val editOptionCurrentValue = EditMultipleOption("Current Value", "currentValue")
internal val editOptionCondition = EditMultipleOption("Condition", "condition")
internal val editOptionQuantity = EditMultipleOption("Quantity", "quantity")
internal val editOptionIndex = EditMultipleOption("Index", "index")
internal val editOptionStorageDevice = EditMultipleOption("Storage Device", "storageDevice")
internal val editOptionStorageSlot = EditMultipleOption("Storage Slot", "storageSlot")
/**
 * The cover keys frontcover and backcover are all lowercase, unlike the other camelCase keys.
 */
internal val editOptionFrontCover = EditMultipleOption("Front Cover", "frontcover")
internal val editOptionBackCover = EditMultipleOption("Back Cover", "backcover")
