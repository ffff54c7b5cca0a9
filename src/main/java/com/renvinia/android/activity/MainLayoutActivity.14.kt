package com.renvinia.android.activity

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.add.PrefillActivityOptions
import com.renvinia.android.database.Database
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.freemode.WelcomeActivity
import com.renvinia.android.iap.License
import com.renvinia.android.main.FolderTopBarListener
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    lateinit var database: Database

    abstract val prefillActivityOptions: PrefillActivityOptions

    abstract val quickSearchAdapter: QuickSearchAdapter

    abstract suspend fun getRandomBackdropForCollectibleIds(collectibleIds: TIntList): Any?

    abstract val sortOptionForUpdateFromCore: SortOption<*>

    protected abstract val statisticsActivityIntent: Intent

    abstract val subCollectionList: List<SubCollectionBase>

    abstract val welcomeActivityClass: Class<out WelcomeActivity>

    protected abstract fun hasExtensionSupportForBarcodeSearch(): Boolean

    abstract fun hasLookUpItemFilterActive(): Boolean

    protected abstract fun needsSubscriptionForAddIndex(index: Int): Boolean

    protected fun onFirstLaunch() {}

    protected open fun onFolderTopBarFolderFilterButtonPushed(button: ImageButton) {}

    protected open fun onPreCreate() {}

    override fun onUpdateAutoWorkFragmentStart(count: Int) {}

    abstract fun openUpdateFromCoreSettings()

    protected abstract fun populateDrawerMenu(license: License)

    protected open fun setAdditionalAddAutoIntentExtras(addAutoIntent: Intent) {}

    protected abstract fun supportsUpdateFromCoreSettings(): Boolean

    protected open fun willSearchOnQuery(query: String) {}

    private class FolderListHostFrameLayout : FrameLayout, ResizableController {
        constructor(context: Context) : this(context, null)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

        /**
         * The folder list host cannot be resized below 200 × 200 dp.
         */
        override fun getMinimumSizeDp(): Size = Size(200, 200)
        override fun getResizableView(): FolderListHostFrameLayout = this
    }

    /**
     * The inflated layout must contain a view with id android.R.id.text1.
     */
    open class QuickSearchShowAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var mTextView: TextView

        init {
            mTextView = itemView.findViewById(android.R.id.text1)
        }

        open fun bindWithShowAll() {}
    }

    enum class Layout {
        ONE_PANEL,
        LARGE_LAND,     // Two-panel tablet layout in landscape orientation
        LARGE_PORT,     // Single-panel tablet layout in portrait orientation
        XLARGE_LAND,    // Three-panel tablet layout in landscape orientation
        XLARGE_PORT;    // Three-panel tablet layout in portrait orientation

        val isPortrait: Boolean
            get() = this == LARGE_PORT || this == XLARGE_PORT

        companion object {
            @JvmStatic
            fun isThreePanelTablet(layout: Layout): Boolean {
                return layout == XLARGE_LAND || layout == XLARGE_PORT
            }

            @JvmStatic
            fun isPhoneOrSmallTablet(layout: Layout): Boolean {
                return layout == ONE_PANEL || layout == LARGE_LAND || layout == LARGE_PORT
            }
        }
    }

    private inner class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collectionIconImageView: ImageView = view.findViewById(R.id.collectionIconImageView)
        val collectionNameTextView: TextView = view.findViewById(R.id.collectionNameTextView)
    }

    protected inner abstract class LayoutManager : FolderTopBarListener, ListTopBarListener {

        var mShouldScrollToTop: Boolean = false
            private set

        private var searchView: CLZSearchView? = null
        private val mQuickSearchLayoutTransition = LayoutTransition()

        /**
         * The animators have null targets because LayoutTransition applies them to each appearing
         * child. New quick search views grow from 90% scale and fade in over 200 ms, with no
         * delay.
         */
        init {
            run {
                val set = AnimatorSet()
                set.startDelay = 0
                set.playTogether(
                        ObjectAnimator.ofFloat(null, View.SCALE_X, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(null, View.SCALE_Y, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(null, View.ALPHA, 0.0f, 1.0f)
                )
                mQuickSearchLayoutTransition.setDuration(LayoutTransition.APPEARING, 200)
                mQuickSearchLayoutTransition.setAnimator(LayoutTransition.APPEARING, set)
                mQuickSearchLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 0)
            }
        }
    }

    inner class FolderedCollectiblesCache {
        private var ignoreSortNames: Boolean? = null
        private var collectibleIds: TIntList = TIntArrayList()
        private var folders: List<Folder> = listOf()
        private var dataSets: SparseArray<Folder.FolderDataSet> = SparseArray()
        private var savedFolderItems = arrayOfNulls<NavigationStep>(0)

        /**
         * Clearing ignoreSortNames to null makes the next call differ from any Boolean, so every
         * level is rebuilt.
         */
        fun invalidate() {
            collectibleIds = TIntArrayList()
            folders = listOf()
            dataSets = SparseArray()
            savedFolderItems = arrayOfNulls(0)
            ignoreSortNames = null
        }

        /**
         * Returns the data set at the folder level reached by following navigationSteps, reusing
         * cached levels whose inputs match. folders must not be empty, because level 0 is always
         * folders[0]. dataSets[i] holds the data set for folder level i, and savedFolderItems[i]
         * holds the step that produced level i + 1.
         */
        suspend fun getFolderItemDataSetFor(collectibleIds: TIntList, folders: List<Folder>, navigationSteps: List<NavigationStep>, ignoreSortNames: Boolean): Folder.FolderDataSet {
            // A new id list invalidates everything. Setting folders to an empty list makes the
            // folders check below reset too, which resizes savedFolderItems to folders.size.
            if (this.collectibleIds != collectibleIds) {
                this.collectibleIds = collectibleIds
                this.folders = ArrayList()
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(0)
                this.ignoreSortNames = null
            }
            if (this.folders != folders) {
                this.folders = folders
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(folders.size)
                this.ignoreSortNames = null
            }
            // Folder grouping depends on ignoreSortNames, so every cached level is rebuilt when
            // the flag flips.
            if (this.ignoreSortNames != ignoreSortNames) {
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(folders.size)
                this.ignoreSortNames = ignoreSortNames
            }

            var dataSet = dataSets.get(0)
            if (dataSet == null) {
                dataSet = folders[0].getFolderItemDataSetForCollectibleIds(
                        database,
                        ignoreSortNames,
                        collectibleIds
                )
                dataSets.put(0, dataSet)
            }
            var curDataSet = dataSet!!
            var curCollectibleIds = collectibleIds
            var curFolders = folders
            var nextFolderIndex = 0
            for ((stepIndex, step) in navigationSteps.withIndex()) {
                nextFolderIndex++

                // check if we either didn't have a previous step or saved step is different
                if (step != savedFolderItems.getOrNull(stepIndex)) {
                    if (step.folderItemStub != null) {
                        var folderItem = curDataSet.getFolderItemWithName(step.folderItemStub.identifyingName)
                        // An unknown name gets a dummy folder item instead of null, so navigation
                        // can continue to deeper levels.
                        if (folderItem == null) {
                            folderItem = FolderItem.getDummyFolderItemWithName(step.folderItemStub.identifyingName)
                        }

                        curCollectibleIds = folderItem.collectibleIds
                        // Steps beyond the last folder are never saved and leave curDataSet
                        // unchanged, so the deepest available level is returned.
                        if (nextFolderIndex < curFolders.size) {
                            val folder = curFolders[nextFolderIndex]
                            val newDataSet =
                                    folder.getFolderItemDataSetForCollectibleIds(database, ignoreSortNames, curCollectibleIds)
                            dataSets.put(nextFolderIndex, newDataSet)

                            curDataSet = newDataSet

                            // keep only the data sets up to the current folder level
                            val newSparseArray = SparseArray<Folder.FolderDataSet>()
                            for (i in 0..nextFolderIndex) {
                                newSparseArray.put(i, dataSets.get(i))
                            }
                            dataSets = newSparseArray

                            savedFolderItems[stepIndex] = step
                            // keep only the saved steps up to the current step
                            val newArray = arrayOfNulls<NavigationStep>(curFolders.size)
                            for (i in 0..stepIndex) {
                                newArray[i] = savedFolderItems[i]
                            }
                            savedFolderItems = newArray
                        }
                    } else {
                        if (nextFolderIndex < curFolders.size) {
                            val folder = curFolders[nextFolderIndex]

                            val newDataSet =
                                    folder.getFolderItemDataSetForCollectibleIds(database, ignoreSortNames, curCollectibleIds)
                            dataSets.put(nextFolderIndex, newDataSet)

                            curDataSet = newDataSet

                            // keep only the data sets up to the current folder level
                            val newSparseArray = SparseArray<Folder.FolderDataSet>()
                            for (i in 0..nextFolderIndex) {
                                newSparseArray.put(i, dataSets.get(i))
                            }
                            dataSets = newSparseArray

                            savedFolderItems[stepIndex] = step
                            // keep only the saved steps up to the current step
                            val newArray = arrayOfNulls<NavigationStep>(curFolders.size)
                            for (i in 0..stepIndex) {
                                newArray[i] = savedFolderItems[i]
                            }
                            savedFolderItems = newArray
                        }
                    }
                } else {
                    // A step equal to the saved one reuses the data set stored when that step was
                    // saved, so nothing is queried for this level.
                    curDataSet = dataSets.get(nextFolderIndex)!!
                    curCollectibleIds = curDataSet.collectibleIds
                }
            }

            return curDataSet
        }
    }

    companion object {

        protected fun layoutIsThreePanelTablet(layout: Layout): Boolean {
            return layout == Layout.XLARGE_LAND || layout == Layout.XLARGE_PORT
        }

        protected fun layoutIsTwoPanelTablet(layout: Layout): Boolean {
            return layout == Layout.LARGE_LAND
        }

        /**
         * This covers ONE_PANEL and LARGE_PORT.
         */
        protected fun layoutIsSinglePanel(layout: Layout): Boolean {
            return !layoutIsThreePanelTablet(layout) && !layoutIsTwoPanelTablet(layout)
        }

        /**
         * This is 32 dp converted to pixels once, when the companion is first initialised.
         */
        val HIDE_FAB_BUTTON_SCROLL_THRESHOLD = CLZUtils.convertDpToPixel(32)

        fun getNewShowAllViewHolder(parent: ViewGroup): QuickSearchShowAllViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.quicksearch_showall, parent, false)
            return QuickSearchShowAllViewHolder(view!!)
        }

        /**
         * @param root The ancestor view to measure from.
         * @param view The view whose offset from the top you are trying to determine.
         * @return The offset of [view] from the top of [root], or 0 if either is missing.
         */
        private fun getRelativeTop(root: View?, view: View?): Int {
            // The result is the sum of each view's top up to root. For example, a view with top 10
            // inside a parent whose top in root is 30 gives 40. A missing root or view, or a view
            // with no parent, yields 0.
            return if (root != null && view != null && view.parent != null) {
                if (view.parent === root) {
                    view.top
                } else {
                    view.top + getRelativeTop(root, view.parent as View)
                }
            } else {
                0
            }
        }

        private fun getRelativeLeft(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.left
                } else {
                    view.left + getRelativeLeft(root, view.parent as View)
                }
            } else {
                0
            }
        }

        private fun getRelativeRight(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.right
                } else {
                    Math.abs(view.right - getRelativeRight(root, view.parent as View))
                }
            } else {
                0
            }
        }

        private fun getRelativeBottom(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.bottom
                } else {
                    Math.abs(view.bottom - getRelativeBottom(root, view.parent as View))
                }
            } else {
                0
            }
        }
    }
}
