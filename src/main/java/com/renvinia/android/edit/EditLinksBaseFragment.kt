/*
 * Edits an ordered list of web links, each a URL plus a description, for a collectible in an edit
 * screen built on EditBaseFragmentMaterial. The rows live in linkProxies, are shown by a
 * RecyclerView adapter and can be reordered by dragging. Typed text reaches the proxies only
 * through saveToUiToProxyObjects, which the add chip, saving, change detection and the view-model
 * save all call first. Subclasses say how links are read from and written to a collectible and how
 * the URL metadata query is built. An activity-scoped MyViewModel holds the working list and a
 * snapshot of the initial non-blank links, which modifiedFieldNames compares against.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.add.PrefillData
import com.renvinia.android.entity.Collectible
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.google.android.material.chip.Chip
import kotlinx.coroutines.launch
import java.util.Collections

abstract class EditLinksBaseFragment : EditBaseFragmentMaterial() {

	/**
	 * Supplies connectUtilAppName for the URL metadata query.
	 */
	protected val appConstants = CLZApplication.instance.appConstants

	private lateinit var viewModel: MyViewModel

	protected lateinit var prefs: Prefs
	private lateinit var iapHelper: IapHelper
	/**
	 * Working list whose indexes match adapter positions; after loadValuesFromViewModel or
	 * saveCurrentValuesToViewModel it is the same list object the view model holds.
	 */
	private var linkProxies: MutableList<LinkProxy> = ArrayList()

	private lateinit var recyclerView: RecyclerView
	private lateinit var addLinkChip: Chip
	/**
	 * Set by whichever hierarchy builder ran last and used by the add chip to scroll to the new
	 * row; null until a hierarchy is built.
	 */
	private var currentNestedScrollView: NestedScrollView? = null

	private val itemTouchHelperCallback = object : ItemTouchHelper.Callback() {

		override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
			// Only the drag action gets flags, and only vertically, so rows can be dragged up or
			// down but never swiped.
			return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)
		}

		override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
			// Called for each step as a dragged row passes another, e.g. dragging row 0 below row
			// 1 swaps indexes 0 and 1. Both positions are still the old ones because
			// notifyItemMoved runs after they are read.
			Collections.swap(linkProxies, viewHolder.adapterPosition, target.adapterPosition)
			recyclerViewAdapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
			return true
		}

		override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
	}

	private val recyclerViewAdapter: RecyclerView.Adapter<LinkViewHolder> = object : RecyclerView.Adapter<LinkViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
			// Tablet and phone layouts must both contain the four ids looked up by LinkViewHolder.
			val res = if (resources.getBoolean(R.bool.large_layout)) R.layout.edit_link_cell
			else R.layout.edit_link_cell_phone

			val view = LayoutInflater.from(parent.context).inflate(res, parent, false)
			return LinkViewHolder(view)
		}

		override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
			val linkProxy = linkProxies[position]

			holder.urlEditText.setText(linkProxy.url)
			holder.descriptionEditText.setText(linkProxy.description)

			// Captures the proxy rather than the position, so the right row is removed even after
			// dragging has moved it.
			holder.removeImageButton.setOnClickListener {
				removeLinkProxyObject(linkProxy)
			}

			// When an empty description gets focus, look up a description for the entered URL
			holder.descriptionEditText.setOnFocusChangeListener { editView, hasFocus ->
				if (hasFocus) if (holder.descriptionEditText.text == null || holder.descriptionEditText.text.isEmpty()) {
					// No query is sent while the URL is blank.
					if (!holder.urlEditText.text.isNullOrBlank()) {
						val context = editView.context
						val parameters = getUrlMetadataSearchParameters(CoreSearchParametersBase(context, iapHelper, prefs), holder.urlEditText.text.toString())
						holder.progressBar.visibility = View.VISIBLE
						// Runs in the fragment's lifecycleScope, so the query is cancelled with
						// the fragment.
						lifecycleScope.launch {
							val resp = QueryExecutor.mangledQuery(context, appConstants.connectUtilAppName, prefs,
									parameters.searchUrlString, parameters.xmlQueryString, CLZResponse.DefaultParser())

							holder.progressBar.visibility = View.GONE

							// Reads the data tag under a metadata element; if the response does
							// not parse or has no metadata element, the description stays empty
							// and only the spinner is hidden.
							val nav = VTDHelp.navigatorInRootForXMLString(resp.result)
							if (nav != null && VTDHelp.toFC(nav, "metadata")) {
								val description = VTDHelp.textForTag(nav, "data")

								// The holder may have been recycled for another row, or its row
								// removed, while the query ran; getOrNull returns null for a
								// missing position, and the identity check writes only if the
								// holder still shows the same proxy.
								if (linkProxies.getOrNull(holder.adapterPosition) === linkProxy) {
									// Only the field changes here; the proxy's description is
									// updated at the next saveToUiToProxyObjects.
									holder.descriptionEditText.setText(description)
								}
							}
						}
					}
				}
			}
		}

		override fun getItemCount(): Int {
			return linkProxies.size
		}
	}

	/**
	 * Builds a scroll view holding a vertical layout with the recycler above a right-aligned add
	 * chip, reusing the recycler and chip made in onCreateView.
	 */
	override fun getViewHierarchyForPhone(context: Context): View {
		val scrollView = NestedScrollView(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f)
		}

		val contentLayout = LinearLayout(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f)
			orientation = LinearLayout.VERTICAL
		}

		// Wrap-content height, with nested scrolling turned off in onCreateView, lets the outer
		// scroll view do all scrolling.
		recyclerView.apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
		}
		contentLayout.addView(recyclerView)

		val addLayout = FrameLayout(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
		}
		addLinkChip.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
			gravity = Gravity.RIGHT
			rightMargin = CLZUtils.convertDpToPixel(4)
		}

		addLayout.addView(addLinkChip)
		contentLayout.addView(addLayout)

		scrollView.addView(contentLayout)
		// Bottom padding is the original padding plus the system-bar inset, e.g. 16 + 48 = 64 px;
		// without clipToPadding = false, content could not scroll into that padded area.
		scrollView.clipToPadding = false
		scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
			val paddingInt = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

			view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, initialPadding.bottom + paddingInt)
		}

		currentNestedScrollView = scrollView

		return scrollView
	}

	/**
	 * Builds the same structure as the phone hierarchy.
	 */
	override fun getViewHierarchyForTablet(context: Context): View {
		val scrollView = NestedScrollView(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f)
		}

		val contentLayout = LinearLayout(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f)
			orientation = LinearLayout.VERTICAL
		}

		recyclerView.apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
		}
		contentLayout.addView(recyclerView)

		val addLayout = FrameLayout(context).apply {
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
		}
		addLinkChip.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
			gravity = Gravity.RIGHT
			rightMargin = CLZUtils.convertDpToPixel(4)
		}

		addLayout.addView(addLinkChip)
		contentLayout.addView(addLayout)

		scrollView.addView(contentLayout)
		scrollView.clipToPadding = false
		scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
			val paddingInt = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

			view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, initialPadding.bottom + paddingInt)
		}

		currentNestedScrollView = scrollView

		return scrollView
	}

	/**
	 * Flushes typed text first so the view model does not receive stale URLs or descriptions.
	 */
	override fun saveCurrentValuesToViewModel() {
		saveToUiToProxyObjects()
		viewModel.linkProxies = linkProxies
	}

	/**
	 * Takes the view model's list object itself; the adapter is not notified here.
	 */
	override fun loadValuesFromViewModel() {
		linkProxies = viewModel.linkProxies
	}

	/**
	 * Stores copies, so later edits to the live proxies cannot change the snapshot; rows blank in
	 * both fields are skipped, so the trailing empty entry row does not count.
	 */
	override fun recordInitialValues() {
		val initialLinkProxies = ArrayList<LinkProxy>()
		for (linkProxy in linkProxies) {
			if (!linkProxy.url.isNullOrBlank() || !linkProxy.description.isNullOrBlank()) {
				initialLinkProxies.add(LinkProxy().also {
					it.url = linkProxy.url
					it.description = linkProxy.description
				})
			}
		}
		viewModel.initialLinkProxies = initialLinkProxies
	}

	/**
	 * iapHelper and prefs are assigned before super.onCreate runs. The view model is scoped to the
	 * activity, so it outlives this fragment's view.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		iapHelper = CLZApplication.instance.iapHelper
		prefs = CLZApplication.instance.prefs

		super.onCreate(savedInstanceState)

		viewModel = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		recyclerView = RecyclerView(inflater.context).also {
			it.layoutManager = LinearLayoutManager(context)
			it.addItemDecoration(DividerItemDecoration(context, 1, 2))
			it.adapter = recyclerViewAdapter
			it.isNestedScrollingEnabled = false
		}

		addLinkChip = inflater.inflate(R.layout.edit_link_add_link_chip, container, false) as Chip
		// Flushing first keeps typed text, because the insert can trigger rebinding, and
		// onBindViewHolder rewrites the fields from the proxies.
		addLinkChip.setOnClickListener {
			saveToUiToProxyObjects()
			linkProxies.add(LinkProxy())
			recyclerViewAdapter.notifyItemInserted(linkProxies.size - 1)

			currentNestedScrollView?.let { scrollView ->
				scrollView.post {
					scrollView.fullScroll(View.FOCUS_DOWN)
				}
			}
		}

		val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
		itemTouchHelper.attachToRecyclerView(recyclerView)

		return super.onCreateView(inflater, container, savedInstanceState)
	}

	/**
	 * Detaches the recycler and chip so they can be added to a newly built hierarchy.
	 */
	override fun removeEditViewsFromParent() {
		recyclerView.removeFromParent()
		addLinkChip.removeFromParent()
	}

	/**
	 * Always ends with one blank row for entering a new link.
	 */
	override fun loadFromCollectible(collectible: Collectible) {
		linkProxies.clear()
		linkProxies.addAll(getLinkProxiesFor(collectible))
		linkProxies.add(LinkProxy())
		recyclerViewAdapter.notifyDataSetChanged()
	}

	/**
	 * Drops the rows without flushing typed text.
	 */
	override fun clearViews() {
		linkProxies.clear()
		recyclerViewAdapter.notifyDataSetChanged()
	}

	override fun validateInputs() {}

	/**
	 * Checks the non-blank rows first by count, then by URLs in order, then by descriptions in
	 * order. For example, initial [a, b] against current [b, a] has equal counts but different URL
	 * order, so "Links" is reported; an added blank row is ignored.
	 */
	override val modifiedFieldNames: List<String> get() {
		saveToUiToProxyObjects()

		val currentLinkProxies = ArrayList<LinkProxy>()
		for (linkProxy in linkProxies) {
			if (!linkProxy.url.isNullOrBlank() || !linkProxy.description.isNullOrBlank()) {
				currentLinkProxies.add(linkProxy)
			}
		}

		if (viewModel.initialLinkProxies.size != currentLinkProxies.size) {
			return listOf("Links")
		} else {
			val initialUrls = viewModel.initialLinkProxies.map { it.url }
			val currentUrls = currentLinkProxies.map { it.url }
			if (initialUrls != currentUrls) {
				return listOf("Links")
			}

			val initialDescriptions = viewModel.initialLinkProxies.map { it.description }
			val currentDescriptions = currentLinkProxies.map { it.description }
			if (initialDescriptions != currentDescriptions) {
				return listOf("Links")
			}
		}

		return emptyList()
	}

	/**
	 * Rows blank in both URL and description are dropped before the subclass writes the links.
	 */
	override fun saveToCollectible(collectible: Collectible) {
		saveToUiToProxyObjects()
		val validLinkProxies = ArrayList<LinkProxy>()
		for (linkProxy in linkProxies) {
			if (!linkProxy.url.isNullOrBlank() || !linkProxy.description.isNullOrBlank()) {
				validLinkProxies.add(linkProxy)
			}
		}
		saveTo(collectible, validLinkProxies)
	}

	override val cantSaveMessages: List<String> get() {
		return emptyList()
	}

	/**
	 * A manual add starts with a single blank row.
	 */
	override fun configureForAddManually() {
		linkProxies.add(LinkProxy())
		recyclerViewAdapter.notifyDataSetChanged()
	}

	override fun applyPrefill(prefillData: PrefillData) {}

	abstract fun getLinkProxiesFor(collectible: Collectible): List<LinkProxy>

	abstract fun saveTo(collectible: Collectible, linkProxies: List<LinkProxy>)

	abstract fun getUrlMetadataSearchParameters(base: CoreSearchParametersBase, url: String): CoreSearchParameters

	/**
	 * Looks the proxy up by equality; when it is no longer in the list (index -1), such as on a
	 * repeated tap, nothing happens.
	 */
	private fun removeLinkProxyObject(linkProxy: LinkProxy) {
		val index = linkProxies.indexOf(linkProxy)
		if (index >= 0) {
			linkProxies.remove(linkProxy)
			recyclerViewAdapter.notifyItemRemoved(index)
		}
	}

	/**
	 * Copies text only for positions that currently have a LinkViewHolder; rows without one keep
	 * their earlier proxy values.
	 */
	private fun saveToUiToProxyObjects() {
		for (position in 0 until recyclerViewAdapter.itemCount) {
			if (recyclerView.findViewHolderForAdapterPosition(position) is LinkViewHolder) {
				val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as LinkViewHolder
				val linkProxy = linkProxies[position]
				linkProxy.url = viewHolder.urlEditText.text.toString()
				linkProxy.description = viewHolder.descriptionEditText.text.toString()
			}
		}
	}

	private class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val urlEditText: EditText
		val descriptionEditText: EditText
		val removeImageButton: ImageButton
		val progressBar: ProgressBar

		init {
			urlEditText = itemView.findViewById(R.id.urlEditText)
			descriptionEditText = itemView.findViewById(R.id.descriptionEditText)
			removeImageButton = itemView.findViewById(R.id.removeImageButton)
			progressBar = itemView.findViewById(R.id.progressBar)
		}
	}

	/**
	 * Survives configuration changes because it belongs to the activity; holds the live list and
	 * the initial snapshot.
	 */
	class MyViewModel : ViewModel() {
		var linkProxies: MutableList<LinkProxy> = ArrayList()
		var initialLinkProxies: List<LinkProxy> = emptyList()
	}
}
