/*
 * Describes every pick list that a movie collection offers for management, as one
 * ManagePickListInfo per entity type, each built once in the companion object. Each descriptor
 * pairs an entity class with two labels, a lowercase key, and the fragment classes for the list
 * screen and the detail screen. The same descriptor instances are then exposed twice through the
 * base-class properties: in a fixed order through picklistInfoList, and keyed by movie folder
 * through managePickListFolders. Nothing here is computed beyond building these collections, so
 * adding a pick list means creating a descriptor and adding it to each collection it should appear
 * in.
 */
package com.renvinia.android.picklists

import com.renvinia.android.FolderProviderMovies
import com.renvinia.android.edit.ManagePickListBoxSetFragment
import com.renvinia.android.entity.Actor
import com.renvinia.android.entity.AspectRatio
import com.renvinia.android.entity.AudienceRating
import com.renvinia.android.entity.AudioTrack
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Cinematography
import com.renvinia.android.entity.Condition
import com.renvinia.android.entity.Country
import com.renvinia.android.entity.Director
import com.renvinia.android.entity.Distributor
import com.renvinia.android.entity.Edition
import com.renvinia.android.entity.Extra
import com.renvinia.android.entity.Format
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Language
import com.renvinia.android.entity.Location
import com.renvinia.android.entity.Musician
import com.renvinia.android.entity.Owner
import com.renvinia.android.entity.Packaging
import com.renvinia.android.entity.Producer
import com.renvinia.android.entity.Region
import com.renvinia.android.entity.SeenWhere
import com.renvinia.android.entity.Series
import com.renvinia.android.entity.StorageDevice
import com.renvinia.android.entity.Store
import com.renvinia.android.entity.Studio
import com.renvinia.android.entity.Subtitle
import com.renvinia.android.entity.Tag
import com.renvinia.android.entity.Writer
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.ManagePickListDetailDisplayNameFragment
import com.renvinia.android.fragment.ManagePickListFragment
import com.renvinia.android.managepicklists.ManagePickListDetailFragmentLookUpItemWithCoreId
import com.renvinia.android.managepicklists.ManagePickListFragmentLookupItemWithCoreId
import com.renvinia.android.pojo.ManagePickListInfo

/**
 * Movie-specific PickListInfoProvider that only overrides the three collection properties. Their
 * initializers run eagerly when an instance is constructed, and they only reference the shared
 * companion descriptors.
 */
class PickListInfoProviderMovie : PickListInfoProvider() {
    /**
     * Keeping the descriptors in the companion makes each one a single shared instance. The list,
     * the map and any outside reference such as PickListInfoProviderMovie.genrePickListInfo all
     * see the very same object, so identity comparisons between them hold.
     */
    companion object {
        /**
         * Arguments are positional: entity class, singular label, plural label, lowercase key,
         * list fragment class, detail fragment class. Most entries pair the generic
         * ManagePickListFragment with ManagePickListDetailDisplayNameFragment; only the box-set
         * entry and the person entries further down use other fragments.
         */
        val seriesPickListInfo = ManagePickListInfo(Series::class.java, "Series", "Series", "series", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val genrePickListInfo = ManagePickListInfo(Genre::class.java, "Genre", "Genres", "genre", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val formatPickListInfo = ManagePickListInfo(Format::class.java, "Format", "Formats", "format", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val packagingPickListInfo = ManagePickListInfo(Packaging::class.java, "Packaging", "Packagings", "packaging", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val countryPickListInfo = ManagePickListInfo(Country::class.java, "Country", "Countries", "country", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val languagePickListInfo = ManagePickListInfo(Language::class.java, "Language", "Languages", "language", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val editionPickListInfo = ManagePickListInfo(Edition::class.java, "Edition", "Editions", "edition", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val ownerPickListInfo = ManagePickListInfo(Owner::class.java, "Owner", "Owners", "owner", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        /**
         * A two-word label keeps its space, while the key drops it and is lowercased, so "Storage
         * Device" becomes "storagedevice"; the audience-rating entry follows the same pattern.
         */
        val storageDevicePickListInfo = ManagePickListInfo(StorageDevice::class.java, "Storage Device", "Storage Devices", "storagedevice", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        /**
         * The singular and plural labels are the same string, "Seen Where". This descriptor is
         * listed in picklistInfoList but has no entry in managePickListFolders, so a lookup by
         * folder never returns it.
         */
        val seenWherePickListInfo = ManagePickListInfo(SeenWhere::class.java, "Seen Where", "Seen Where", "seenwhere", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val conditionPickListInfo = ManagePickListInfo(Condition::class.java, "Condition", "Conditions", "condition", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val storePickListInfo = ManagePickListInfo(Store::class.java, "Store", "Stores", "store", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val tagPickListInfo = ManagePickListInfo(Tag::class.java, "Tag", "Tags", "tag", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val locationPickListInfo = ManagePickListInfo(Location::class.java, "Location", "Locations", "location", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val audienceRatingPickListInfo = ManagePickListInfo(AudienceRating::class.java, "Audience Rating", "Audience Ratings", "audiencerating", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val regionPickListInfo = ManagePickListInfo(Region::class.java, "Region", "Regions", "region", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val studioPickListInfo = ManagePickListInfo(Studio::class.java, "Studio", "Studios", "studio", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val distributorPickListInfo = ManagePickListInfo(Distributor::class.java, "Distributor", "Distributors", "distributor", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        /**
         * This is the only descriptor whose detail fragment is ManagePickListBoxSetFragment; its
         * list fragment stays the generic ManagePickListFragment.
         */
        val boxSetPickListInfo = ManagePickListInfo(BoxSet::class.java, "Box Set", "Box Sets", "boxset", ManagePickListFragment::class.java, ManagePickListBoxSetFragment::class.java)
        val extraPickListInfo = ManagePickListInfo(Extra::class.java, "Extra", "Extras", "extra", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        /**
         * The labels and key say "Screen Ratio" and "screenratio", while the entity class is
         * AspectRatio and the matching folder below is aspectratioFolder, so a search by one name
         * will not find the others.
         */
        val aspectRatioPickListInfo = ManagePickListInfo(AspectRatio::class.java, "Screen Ratio", "Screen Ratios", "screenratio", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val subtitlePickListInfo = ManagePickListInfo(Subtitle::class.java, "Subtitle", "Subtitles", "subtitle", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        val audioTrackPickListInfo = ManagePickListInfo(AudioTrack::class.java, "Audio Track", "Audio Tracks", "audiotrack", ManagePickListFragment::class.java, ManagePickListDetailDisplayNameFragment::class.java)
        /**
         * From here to the end of the companion, the person-type entities use the
         * ManagePickListFragmentLookupItemWithCoreId and
         * ManagePickListDetailFragmentLookUpItemWithCoreId pair for their list and detail screens
         * instead of the generic fragments.
         */
        val actorPickListInfo = ManagePickListInfo(Actor::class.java, "Actor", "Actors", "actor", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
        val directorPickListInfo = ManagePickListInfo(Director::class.java, "Director", "Directors", "director", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
        val writerPickListInfo = ManagePickListInfo(Writer::class.java, "Writer", "Writers", "writer", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
        val producerPickListInfo = ManagePickListInfo(Producer::class.java, "Producer", "Producers", "producer", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
        val musicianPickListInfo = ManagePickListInfo(Musician::class.java, "Musician", "Musicians", "musician", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
        /**
         * The entity class is Cinematography, but the labels and key use "Cinematographer"; the
         * map below pairs this descriptor with FolderProviderMovies.cinematographerFolder.
         */
        val cinematographyPickListInfo = ManagePickListInfo(Cinematography::class.java, "Cinematographer", "Cinematographers", "cinematographer", ManagePickListFragmentLookupItemWithCoreId::class.java, ManagePickListDetailFragmentLookUpItemWithCoreId::class.java)
    }

    /**
     * Read-only list of all 29 descriptors in the same order as their declarations above, so
     * iterating it yields series first and cinematography last. It is the only collection here
     * that includes the seen-where descriptor.
     */
    override val picklistInfoList = listOf(
            seriesPickListInfo,
            genrePickListInfo,
            formatPickListInfo,
            packagingPickListInfo,
            countryPickListInfo,
            languagePickListInfo,
            editionPickListInfo,
            ownerPickListInfo,
            storageDevicePickListInfo,
            seenWherePickListInfo,
            conditionPickListInfo,
            storePickListInfo,
            tagPickListInfo,
            locationPickListInfo,
            audienceRatingPickListInfo,
            regionPickListInfo,
            studioPickListInfo,
            distributorPickListInfo,
            boxSetPickListInfo,
            extraPickListInfo,
            aspectRatioPickListInfo,
            subtitlePickListInfo,
            audioTrackPickListInfo,
            actorPickListInfo,
            directorPickListInfo,
            writerPickListInfo,
            producerPickListInfo,
            musicianPickListInfo,
            cinematographyPickListInfo
    )

    /**
     * Maps each movie folder from FolderProviderMovies to its descriptor, covering 28 of the 29
     * descriptors, all except seenWherePickListInfo. Iteration follows the order of the pairs as
     * written. If two pairs ever shared a folder key, the later pair would silently replace the
     * earlier one and the map would shrink by one.
     */
    override val managePickListFolders: Map<Folder, ManagePickListInfo> = mapOf(
            FolderProviderMovies.seriesFolder to seriesPickListInfo,
            FolderProviderMovies.genreFolder to genrePickListInfo,
            FolderProviderMovies.formatFolder to formatPickListInfo,
            FolderProviderMovies.packagingFolder to packagingPickListInfo,
            FolderProviderMovies.countryFolder to countryPickListInfo,
            FolderProviderMovies.languageFolder to languagePickListInfo,
            FolderProviderMovies.editionFolder to editionPickListInfo,
            FolderProviderMovies.ownerFolder to ownerPickListInfo,
            FolderProviderMovies.storageDeviceFolder to storageDevicePickListInfo,
            FolderProviderMovies.conditionFolder to conditionPickListInfo,
            FolderProviderMovies.storeFolder to storePickListInfo,
            FolderProviderMovies.tagFolder to tagPickListInfo,
            FolderProviderMovies.locationFolder to locationPickListInfo,
            FolderProviderMovies.audienceRatingFolder to audienceRatingPickListInfo,
            FolderProviderMovies.regionFolder to regionPickListInfo,
            FolderProviderMovies.studioFolder to studioPickListInfo,
            FolderProviderMovies.distributorFolder to distributorPickListInfo,
            FolderProviderMovies.boxSetFolder to boxSetPickListInfo,
            FolderProviderMovies.extraFolder to extraPickListInfo,
            FolderProviderMovies.aspectratioFolder to aspectRatioPickListInfo,
            FolderProviderMovies.subtitleFolder to subtitlePickListInfo,
            FolderProviderMovies.audioTrackFolder to audioTrackPickListInfo,
            FolderProviderMovies.actorFolder to actorPickListInfo,
            FolderProviderMovies.directorFolder to directorPickListInfo,
            FolderProviderMovies.writerFolder to writerPickListInfo,
            FolderProviderMovies.producerFolder to producerPickListInfo,
            FolderProviderMovies.musicianFolder to musicianPickListInfo,
            FolderProviderMovies.cinematographerFolder to cinematographyPickListInfo
    )

    /**
     * Empty, so this provider names no pick list as an exception under the base class's
     * removeUnusedExceptions property.
     */
    override val removeUnusedExceptions: List<ManagePickListInfo> = emptyList()
}
