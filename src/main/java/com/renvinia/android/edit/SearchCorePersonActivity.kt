/*
 * Searches for a person of a kind named by each subclass by combining a local lookup with a JSON
 * POST to a remote endpoint, then returns the chosen or user-added person to the calling activity
 * as a result. Every change to the search text cancels the pending job, waits 300 ms, and then on
 * the IO dispatcher runs doOfflineSearch, doOnlineSearch when connected, and mergeResults, posting
 * the items back to the adapter through lifecycleScope. Subclasses supply the item type, query
 * object, JSON parsing, URL and offline search, while this base class owns the view wiring, the
 * debounced pipeline and the "can't find" link that opens AddPersonDialogFragment.
 * showAddPersonDialog hands the new person to recordResult and then finishes.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.ChangedTextWatcher
import com.renvinia.android.util.ExtraSpaceVerticalLinearLayoutManager
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.accessToken
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.isInternetAvailable
import com.renvinia.android.view.DividerItemDecoration
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.viewholders.FlexibleViewHolder

import java.io.IOException
import java.net.URL
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

abstract class SearchCorePersonActivity : DialogWhenLargeActivity() {
    /**
     * Equality is identity, so two items that wrap equal persons never compare equal.
     */
    abstract inner class PersonItem(val person: PersonSearchResult) : AbstractFlexibleItem<PersonViewHolder>()
    {
        override fun equals(other: Any?): Boolean {
            return this === other
        }
    }

    /**
     * Protected so subclasses can read the query; showAddPersonDialog also reads it to prefill the
     * add dialog.
     */
    protected lateinit var searchTextInputEditText: TextInputEditText

    lateinit var prefs: Prefs
    /**
     * Starts empty and is only ever replaced wholesale through updateDataSet.
     */
    var flexibleAdapter = FlexibleAdapter<AbstractFlexibleItem<*>>(mutableListOf())
    /**
     * Hidden at the end of onCreate and shown by the text watcher; nothing in this class hides it
     * again.
     */
    lateinit var cantFindFrameLayout: FrameLayout
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Makes onResume raise the keyboard only the first time, not on every return to this activity.
     */
    private var didPopUpKeyboardOnSearchField = false

    /**
     * The search in flight; each text change cancels it before starting a new one.
     */
    private var currentJob: Job? = null

    private lateinit var toolbar: Toolbar
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var cantFindTextView: TextView

    open inner class PersonViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) :
        FlexibleViewHolder(itemView, flexibleAdapter)

    /**
     * prefs is assigned before super.onCreate, so it is already set while the superclass's
     * onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplication.instance.prefs

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_core_person)
        toolbar = findViewById(R.id.toolbar)
        textInputLayout = findViewById(R.id.textInputLayout)
        searchTextInputEditText = findViewById(R.id.searchTextInputEditText)
        recyclerView = findViewById(R.id.recyclerView)
        cantFindFrameLayout = findViewById(R.id.cantFindFrameLayout)
        cantFindTextView = findViewById(R.id.cantFindTextView)

        layoutManager = ExtraSpaceVerticalLinearLayoutManager(this)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = flexibleAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1, 0))

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        /**
         * Uses personTypeString unchanged here; the link text further down uses a lowercased copy.
         */
        supportActionBar?.title = "Find " + personTypeString

        searchTextInputEditText.addTextChangedListener(object : ChangedTextWatcher() {
            override fun textDidChange(text: String?) {
                val theText = text ?: ""
                // Cancels first, so even clearing the field stops a superseded search that is
                // still waiting out its delay.
                currentJob?.cancel()

                // Empty text skips searching: the list is cleared, scrolled to the top and the
                // loading dialog hidden.
                if (theText.isEmpty()) {
                    flexibleAdapter.updateDataSet(mutableListOf())
                    layoutManager.scrollToPosition(0)
                    this@SearchCorePersonActivity.hideIndeterminateLoadingDialog()
                } else {
                    // Started with async but never awaited; the Job serves only as a cancellable
                    // handle for the next keystroke.
                    currentJob = lifecycleScope.async(Dispatchers.IO) {
                        // Debounce: typing "abc" quickly starts three jobs, and the first two are
                        // cancelled inside this delay, so only "abc" searches.
                        delay(300)

                        if (isActive == false) {
                            Log.d("job", "cancelled")
                            return@async
                        }

                        // This block runs on IO, so UI work is posted to lifecycleScope, which
                        // runs on the main thread.
                        lifecycleScope.launch {
                            this@SearchCorePersonActivity.showIndeterminateLoadingDialog()
                        }

                        val localSearchResults = this@SearchCorePersonActivity.doOfflineSearch(theText)
                        // The query object is built even when offline, although it is only used
                        // for the online request.
                        val imdbQueryObject = this@SearchCorePersonActivity.getJsonQueryObject(theText)
                        var onlineSearchResults = listOf<PersonSearchResult>()

                        // With no connection only the local results are shown and no error dialog
                        // appears.
                        if (isInternetAvailable(applicationContext)) {
                            val result = this@SearchCorePersonActivity.doOnlineSearch(
                                imdbQueryObject,
                                this@SearchCorePersonActivity.searchUrl,
                                prefs.accessToken
                            )

                            // The dialog title shows the code only when it is positive; network
                            // and parse failures carry -1 and get "Error". Local results are still
                            // listed.
                            if (result.isError) {
                                lifecycleScope.launch {
                                    val fragment = ThreeButtonDialogFragment
                                        .newInstance(
                                            if (result.responseCode > 0)
                                                "Error code " + result.responseCode
                                            else "Error",
                                            result.responseMessage
                                        )
                                    fragment.show(this@SearchCorePersonActivity.supportFragmentManager)
                                }
                            } else {
                                onlineSearchResults = result.results
                            }
                        }

                        // Online results come first, and local ones are added after them unless
                        // they share a coreId.
                        val personResults = this@SearchCorePersonActivity.mergeResults(onlineSearchResults, localSearchResults)
                        val personItems = mutableListOf<AbstractFlexibleItem<*>>()
                        for (personResult in personResults) {
                            personItems.add(this@SearchCorePersonActivity.getNewPersonItem(personResult))
                        }

                        // Back on the main thread the list is replaced, scrolled to the top and
                        // the loader hidden.
                        lifecycleScope.launch {
                            this@SearchCorePersonActivity.flexibleAdapter.updateDataSet(personItems)
                            this@SearchCorePersonActivity.layoutManager.scrollToPosition(0)
                            this@SearchCorePersonActivity.hideIndeterminateLoadingDialog()
                        }
                    }

                    // Once the query is longer than two characters the link appears two seconds
                    // later. The GONE check happens when the delay is scheduled, so fast typing
                    // can schedule several delays, each of which sets it to VISIBLE.
                    if (theText.length > 2 && cantFindFrameLayout.visibility == View.GONE) {
                        lifecycleScope.launch {
                            delay(2000)
                            cantFindFrameLayout.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
        /**
         * The Done action hides the keyboard and consumes the event; other actions return false so
         * the default handling runs.
         */
        searchTextInputEditText.setOnEditorActionListener { searchEditText, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = searchEditText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
                true
            } else {
                false
            }
        }

        textInputLayout.hint = "Search"

        /**
         * This local value shadows the property and is lowercased for the sentence.
         */
        val personTypeString = this.personTypeString.lowercase()
        val text = "Can't find the right $personTypeString? Add your own"
        val spannableText = SpannableString(text)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@SearchCorePersonActivity.showAddPersonDialog()
            }
        }
        /**
         * The span covers the whole sentence, so a tap anywhere on it opens the add dialog, not
         * only on "Add your own".
         */
        spannableText.setSpan(clickableSpan, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        cantFindTextView.text = spannableText
        /**
         * Without LinkMovementMethod the TextView does not send taps to the ClickableSpan.
         */
        cantFindTextView.movementMethod = LinkMovementMethod.getInstance()
        cantFindTextView.text = spannableText

        cantFindFrameLayout.visibility = View.GONE

        /**
         * The top padding becomes state.top plus the system-bar top inset, and the other sides
         * keep their current padding; for example a state.top of 0 and a 24 px bar give 24.
         */
        doOnApplyWindowInsetsPadding(findViewById(R.id.coordinatorLayout)) { view, insets, state ->
            val all = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val left = view.paddingLeft
            val top = state.top + all.top
            val right = view.paddingRight
            val bottom = view.paddingBottom
            view.setPadding(left, top, right, bottom)
        }
        /**
         * The same scheme applied to the bottom, so the link frame is padded by the system-bar
         * bottom inset.
         */
        doOnApplyWindowInsetsPadding(cantFindFrameLayout) { view, insets, state ->
            val all = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val left = view.paddingLeft
            val top = view.paddingTop
            val right = view.paddingRight
            val bottom = state.bottom + all.bottom
            view.setPadding(left, top, right, bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps every entry of list in order, then appends each entry of list2 whose coreId matches
     * none in list. Duplicates inside one list are kept: list ids [1,2] and list2 ids [2,3,3] give
     * [1,2,3,3]. The cost is list.size × list2.size comparisons.
     */
    fun mergeResults(list: List<PersonSearchResult>, list2: List<PersonSearchResult>): List<PersonSearchResult> {
        val mergedList = mutableListOf<PersonSearchResult>()
        mergedList.addAll(list)

        for (otherResult in list2) {
            var isDuplicate = false
            for (new in list) {
                if (new.coreId == otherResult.coreId) {
                    isDuplicate = true
                    break
                }
            }
            if (!isDuplicate) {
                // No duplicate
                mergedList.add(otherResult)
            }
        }

        return mergedList
    }

    override fun onResume() {
        super.onResume()

        // Focus is requested only on the first resume, after which the flag stays true for the
        // life of this activity instance.
        if (didPopUpKeyboardOnSearchField == false) {
            didPopUpKeyboardOnSearchField = true

            searchTextInputEditText.requestFocus()

            // The keyboard request runs 300 ms after focus is requested, posted to the main
            // looper; SHOW_IMPLICIT asks for the keyboard without forcing it.
            Handler().postDelayed({
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.showSoftInput(
                    searchTextInputEditText,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }, 300)
        }
    }

    abstract fun getNewPersonItem(personSearchResult: PersonSearchResult): PersonItem
    /**
     * A JSONException thrown here is caught in doOnlineSearch, so one malformed result turns the
     * whole response into a parse error with no results.
     */
    @Throws(JSONException::class)
    abstract fun parseResultObject(jsonObject: JSONObject): PersonSearchResult
    /**
     * Builds the result for a person entered through the add dialog; sortName may be null here
     * even though the dialog always supplies one.
     */
    abstract fun getNewCustomPersonResult(name: String, sortName: String?): PersonSearchResult
    abstract val personTypeString: String
    abstract val searchUrl: String
    abstract fun getJsonQueryObject(searchString: String): JSONObject
    /**
     * Called from the IO job, so it may block.
     */
    abstract suspend fun doOfflineSearch(searchString: String): List<PersonSearchResult>

    /**
     * Never throws for I/O or JSON failures: every outcome becomes an ImdbPersonSearchResponse
     * built from an error flag, a code, a message, null and a result list. The blocking execute is
     * run inside withContext(Dispatchers.IO).
     */
    suspend fun doOnlineSearch(
        jsonObject: JSONObject,
        urlString: String,
        accessToken: String
    ): ImdbPersonSearchResponse {
        return withContext(Dispatchers.IO) {
            val url = URL(urlString)

            val mediaType = "application/json".toMediaTypeOrNull()
            val requestBody = jsonObject.toString().toRequestBody(mediaType)
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
            // The Authorization header is added only when a token is present; otherwise the
            // request is sent without credentials.
            if (accessToken.isNotEmpty()) {
                requestBuilder.header("Authorization", "Bearer $accessToken")
            }
            val urlConnection = requestBuilder.build()

            try {
                val response = QueryExecutor.okHttpClient.newCall(urlConnection).execute()
                var result: String?
                result = response.body?.string()

                // A missing or empty body counts as an error with code -1.
                if (result == null || result.isEmpty()) {
                    ImdbPersonSearchResponse(
                        true, -1, "No data received",
                        null, listOf()
                    )
                } else {
                    try {
                        val results = mutableListOf<PersonSearchResult>()

                        val responseObj = JSONObject(result)
                        // Expects an envelope with a "response" object holding message, code and
                        // iserror, plus a "results" array; any missing key throws JSONException
                        // and ends up in the parse-error branch.
                        val responseHelperObj = responseObj.getJSONObject("response")
                        val responseMessage = responseHelperObj.getString("message")
                        val responseCode = responseHelperObj.getInt("code")
                        val isErrorResponse = responseHelperObj.getBoolean("iserror")

                        // A server-reported error keeps the server's code and message and carries
                        // an empty list.
                        if (isErrorResponse) {
                            ImdbPersonSearchResponse(
                                true,
                                responseCode,
                                responseMessage,
                                null, results
                            )
                        } else {
                            val resultsArray = responseObj.getJSONArray("results")
                            val amount = resultsArray.length()

                            for (index in 0 until amount) {
                                val movieObj = resultsArray.getJSONObject(index)
                                results.add(parseResultObject(movieObj))
                            }

                            // Success also uses -1 as its code; callers must rely on the error
                            // flag, not on the code.
                            ImdbPersonSearchResponse(false, -1, "Success", null, results)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        ImdbPersonSearchResponse(
                            true, -1, "Exception while parsing response",
                            null, listOf()
                        )
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // An unresolvable host gets a fixed message; any other IOException passes its
                // toString text to the error dialog.
                if (e is UnknownHostException) {
                    ImdbPersonSearchResponse(true, -1, "No internet connection found.",
                        null, listOf())
                } else {
                    ImdbPersonSearchResponse(true, -1, e.toString(),
                        null, listOf())
                }
            }
        }
    }

    /**
     * Open, so subclasses may replace it; the dialog is prefilled with whatever is in the search
     * field at the time.
     */
    open fun showAddPersonDialog() {
        val addPersonFragment = AddPersonDialogFragment()

        addPersonFragment.personTypeString = this.personTypeString
        addPersonFragment.initialName = searchTextInputEditText.text.toString()
        addPersonFragment.listener = object : AddPersonDialogFragment.Listener {
            override fun addPersonDialogFragmentDidPick(
                addPersonDialogFragment: AddPersonDialogFragment,
                name: String,
                sortName: String
            ) {
                val person = this@SearchCorePersonActivity.getNewCustomPersonResult(name, sortName)
                this@SearchCorePersonActivity.recordResult(person)
                // The result is recorded before finishing, so the caller receives the new person.
                this@SearchCorePersonActivity.finish()
            }
        }
        addPersonFragment.show(supportFragmentManager, FRAGMENT_TAG_ADD_PERSON)
    }

    /**
     * Only sets the result and does not finish. putExtra with this object compiles only because
     * PersonSearchResult is Parcelable or Serializable.
     */
    protected fun recordResult(person: PersonSearchResult) {
        val intent = Intent()
        intent.putExtra(RESULT_EXTRA_PERSON_RESULT, person)
        setResult(RESULT_OK, intent)
    }

    companion object {
        private const val IO_BUFFER_SIZE = 8 * 1024
        /**
         * The extra key under which recordResult stores the picked person for the caller to read.
         */
        const val RESULT_EXTRA_PERSON_RESULT = "RESULT_EXTRA_PERSON_RESULT"
        private const val FRAGMENT_TAG_ADD_PERSON = "FRAGMENT_TAG_ADD_PERSON"
        const val LOCAL_PERSON_LIMIT = 10L
    }
}
